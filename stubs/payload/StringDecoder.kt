// Stand-in for the string decoder and key tables that the first commit calls and doesn't hold.
// Its encoded literals are empty there, and no working decoder is written (DEVELOPERS.md): each
// decode hands back its input text as it is, and each key is 0.
package payload

object StringDecoder {
    @JvmStatic fun decodeWithTwoKeys(text: String, a: Char, b: Char): String = text
    @JvmStatic fun decodeWithThreeKeys(text: String, a: Char, b: Char, c: Char): String = text
}

object KeyTable { @JvmStatic fun key(): Int = 0 }

object MaskTable { @JvmStatic fun mask(): Int = 0 }

object OffsetTable { @JvmStatic fun offset(): Int = 0 }
