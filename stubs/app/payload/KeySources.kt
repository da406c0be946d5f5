// Stand-in for the string-hiding key sources and decoder that the first commit calls and doesn't
// hold. No working decoder is written (DEVELOPERS.md): each key is 0 and the decoder hands back
// its input, so no hidden text is recovered.
package app.payload

object LongSequenceGenerator {
    @JvmStatic fun key(): Int = 0
    @JvmStatic fun seed(): Int = 0
    @JvmStatic fun nextInt(): Int = 0
}

// A string decoder: each hands back its input text as it is.
object u3b2u3b2u3bau3b2u3b2u3b2u3ba {
    @JvmStatic fun Џ040F040FЏЏ040FЏ(text: String, a: Char, b: Char, c: Char): String = text
    @JvmStatic fun ЏЏ040FЏЏ040FЏ(text: String, a: Char, b: Char): String = text
}

object u3b9u3b9u3b9u3c9u3b9u3b9u3b9 {
    @JvmStatic fun ЍЍ040DЍ040DЍ040D(): Int = 0
}

object u3b9u3b9u3c9u3b9u3b9u3b9u3b9 {
    @JvmStatic fun ЍЍ040D040DЍЍ040D(): Int = 0
}

object u3b9u3c9u3c9u3b9u3b9u3b9u3b9 {
    @JvmStatic fun Ѝ040DЍ040D040DЍ040D(): Int = 0
}

// The string decoder the engine calls. The first commit's app/payload/StringDecryptor.java needs
// decoder stages it doesn't hold and stays out of the build; this hands back its input instead.
object StringDecryptor {
    @JvmStatic fun decode(text: String, a: Char, b: Char, c: Char): String = text
    @JvmStatic fun decodeSimple(text: String, a: Char, b: Char): String = text
    @JvmStatic fun decode(text: String, a: Char, b: Char): String = text
    @JvmStatic fun decodeSimple(text: String, a: Char, b: Char, c: Char): String = text
}

// The key sources UbaClient reads (each 0, as above).
object ClassNameKey { @JvmStatic fun get(): Int = 0 }
object ClassNameSalt { @JvmStatic fun get(): Int = 0 }
object MethodNameKey { @JvmStatic fun get(): Int = 0 }
object MethodNameSalt { @JvmStatic fun get(): Int = 0 }
