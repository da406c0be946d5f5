/*
 * Models a versioned Gson response whose objs list holds typed entries, each keeping its payload
 * as an unparsed JsonElement. Gson fills the private fields through the SerializedName keys, and
 * callers read or replace them with the explicit getters and setters. Every accessor, equals,
 * hashCode and toString also reads and rewrites counters in the two companion objects, which all
 * instances share. Each check takes x*(x+1) mod the modulus; a product of consecutive Ints is
 * even, so while the modulus is 2 the tests against zero never fire and the tests against a target
 * fire only once that target is nonzero.
 */
package com.belnevio.sse.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The properties are private var, so the hand-written getters and setters are the only outside
 * access, and the explicit equals, hashCode and toString replace the generated ones.
 */
data class Response (

		@SerializedName("version")
		 private var version: String,
		@SerializedName("objs")
		 private var objs: List<Obj>

) {
		/**
		 * One typed entry whose data keeps whatever JSON structure arrived, so any meaning it has
		 * depends on how a reader interprets type.
		 */
		data class Obj (

				@SerializedName("type")
				 private var type: String,
				@SerializedName("data")
				 private var data: JsonElement

		)
		{
				// Guard counters that the accessors check and reset
				companion object
				{
						// The starting value 54 gives 54*55 = 2970, which is even, so it leaves
						// every zero test unmet.
						var objGuardValue : Int = 54
						var objGuardTarget : Int = 0
						var objGuardModulus : Int = 2
						var objGuardOne : Int = 1
						fun objOneValue():Int = 1
						fun objEightyFourValue():Int = 84
						fun objTwoValue():Int = 2

				}

				override fun equals(other: Any?): Boolean {
						if (this === other) return true
						if (other !is Obj) return false

						if (type != other.type) return false
						if (data != other.data) {
								// Division by zero always throws; the handler returns false
								var n = 3
								while (true)
								{
										try {
												n /= 0
										} catch (e: Exception) {
												objGuardValue = objEightyFourValue()

												return false
										}
								}
						}

						return true
				}

				override fun hashCode(): Int {
						// With objGuardValue at 54 this is 2970 % 2 = 0, so the block runs only if
						// objGuardModulus has been changed.
						if (objGuardValue * (objGuardOne +objGuardValue ) % objGuardModulus != 0)
						{
								objGuardValue = objEightyFourValue()
								objGuardTarget = 80-49
						}
						var result = type.hashCode()
						// This compares against objGuardTarget, so once another method has left a
						// nonzero target, such as 84, this block runs and sets it to 83; the hash
						// itself depends only on type and data.
						if ((objGuardOne + objGuardValue) * objGuardValue % objGuardModulus != objGuardTarget)
						{
								objGuardValue = objEightyFourValue()
								objGuardTarget = 83
						}
						// Mixes in data with factor 31 over the same two fields that equals
						// compares, so equal entries hash alike.
						result = 31 * result + data.hashCode()
						return result
				}

				fun getType(): String {
						val result = type
						if (objGuardValue * (objOneValue() + objGuardValue) % objGuardModulus != 0)
						{
								objGuardValue = objEightyFourValue()
								objGuardTarget = objEightyFourValue()
						}
						return result
				}

				fun getData(): JsonElement {
						// Only constants and the modulus take part: 84*85 = 7140 is even, so with
						// the modulus at 2 objGuardValue is not set to 29.
						if (objEightyFourValue() * (objGuardOne + objEightyFourValue()) % objGuardModulus != 0)
						{
								objGuardValue = 29
								objGuardTarget = objEightyFourValue()
						}
						val result = data
						if (objGuardValue * (objGuardOne + objGuardValue) % objGuardModulus != 0)
						{
								objGuardValue = 53
								objGuardTarget = objEightyFourValue()
						}
						return result
				}

				fun setType(type: String) {
						this.type = type
						val product = (objGuardValue + objGuardOne) * objGuardValue
						if (objGuardValue * (objGuardOne + objGuardValue) % objTwoValue() != 0)
						{
								objGuardValue = 98
								objGuardTarget = objEightyFourValue()
						}
						if (product % objGuardModulus != 0)
						{
								objGuardValue = objEightyFourValue()
								objGuardTarget = 58
						}
				}

				fun setData(data: JsonElement) {
						if ((objGuardValue + objGuardOne) * objGuardValue % objGuardModulus != objGuardTarget)
						{
								objGuardValue = 51
								objGuardTarget = 77
						}
						if (objGuardValue * (objGuardOne + objGuardValue) % objGuardModulus != 0)
						{
								objGuardValue = 29
								objGuardTarget = 72
						}
						this.data = data
				}

				override fun toString(): String {
						val product = (objGuardValue + objGuardOne) * objGuardValue
						if (objGuardValue * (objGuardOne + objGuardValue) % objGuardModulus != 0)
						{
								objGuardValue = 79
								objGuardTarget = objEightyFourValue()
						}
						if (product % objTwoValue() != 0)
						{
								objGuardValue = objEightyFourValue()
								objGuardTarget = 74
						}
						val format = "Obj(type=%s, data=%s)"
						val args = arrayOf(type, data)
						// The %s conversions call toString on type and data, so data appears as
						// its JSON text.
						val msg = String.format(format, *args)

						return msg
				}
		}
		// Guard counters that the accessors check and reset
		companion object
		{
				var guardValue : Int = 70
				var guardTarget : Int = 0
				var guardModulus : Int = 2
				var guardOne : Int = 1
				fun oneValue():Int = 1
				fun zeroValue():Int = 0
				fun twoValue():Int = 2
				fun twentyFourValue():Int = 24

		}
		override fun equals(other: Any?): Boolean {
				// The target starts at 0, so this block is skipped until some accessor has stored
				// a nonzero target.
				if(guardValue* (guardOne+guardValue)% guardModulus != guardTarget)
				{
						guardValue = twentyFourValue()
						guardTarget = twentyFourValue()
				}
				if (this === other) return true
				if (other !is Response) return false
				if(twentyFourValue()*(guardOne+twentyFourValue())%guardModulus!=0){
						guardValue=33
						guardTarget=40
				}
				if (version != other.version) return false
				// List equality compares the entries pairwise with Obj.equals, so an entry whose
				// data differs also writes objGuardValue.
				if (objs != other.objs) return false

				return true
		}
		fun getObjs(): List<Response.Obj> {
				if(guardValue*(guardOne+guardValue)% twoValue()!=0){
						guardValue= twentyFourValue()
						guardTarget=87
				}
				val result = objs
				if(guardValue*(guardOne+guardValue)% guardModulus!=guardTarget){
						guardValue=34
						guardTarget=twentyFourValue()
				}
				return result
		}

		fun getVersion(): String {
				// result1 and result2 are taken before the first block can rewrite the counters,
				// so the later test uses the earlier values.
				val result1=(guardValue* (guardOne+guardValue)% guardModulus)
				val result2=guardTarget
				if(guardValue*(guardOne+guardValue)% guardModulus!=0){
					guardValue=twentyFourValue()
					guardTarget=twentyFourValue()
				}
				if(result1!=result2){
						guardValue=twentyFourValue()
						guardTarget=61
				}
				return version
		}

		override fun hashCode(): Int {
				var result = version.hashCode()
				if(guardValue* (guardOne+guardValue)% guardModulus!=guardTarget){
						guardValue=80
						guardTarget=twentyFourValue()
				}
				result = 31 * result + objs.hashCode()
				return result
		}

		fun setObjs(objs: List<Response.Obj>) {
				if(guardValue* (guardOne+guardValue)% guardModulus!=0){
						guardValue=twentyFourValue()
						guardTarget=twentyFourValue()
				}
				// also assigns the passed list itself to objs; the local result is not used.
				val result = objs.also { this.objs = it } }

		fun setVersion(version: String) {
				if(guardValue* (oneValue()+guardValue)% twoValue()!=guardTarget){
						guardValue=62
						guardTarget=76
				}
				if(guardValue* (oneValue()+guardValue)% guardModulus!=0){
						guardValue=44
						guardTarget=twentyFourValue()
				}


				// Stores the new version the same way as setObjs, after both guard checks.
				val result = version.also { this.version = it } }

		override fun toString(): String {
			if(guardValue* (guardOne +guardValue)% guardModulus!=zeroValue())
			{
				guardValue=twentyFourValue()
				guardTarget=twentyFourValue()
			}
			// The block above may have just set the target to 24, which would make this test fire
			// and write 24 again.
			if(guardValue* (guardOne+guardValue)% guardModulus!=guardTarget)
			{
				guardValue=twentyFourValue()
				guardTarget=twentyFourValue()
			}
			val format = "Response(version=%s, objs=%s)"
			val args = arrayOf(version, objs)
			val msg = String.format(format, *args)

			return msg
		}
}
