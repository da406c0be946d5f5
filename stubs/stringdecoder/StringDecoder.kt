// Stand-in for the string decoder that the first commit calls and doesn't hold. Its encoded
// literals are empty there, and no working decoder is written (DEVELOPERS.md): each member hands
// back its input text as it is, and each key is 0.
package stringdecoder

object StringDecoder {
    @JvmStatic
    fun decodeWithTwoKeys(text: String, a: Char, b: Char): String = text

    @JvmStatic
    fun decodeWithThreeKeys(text: String, a: Char, b: Char, c: Char): String = text
}

object KeySource10B1 { @JvmStatic fun key(): Int = 0 }
object KeySource373F { @JvmStatic fun key(): Int = 0 }
object KeySource7C6A { @JvmStatic fun key(): Int = 0 }
object KeySourceDE1D { @JvmStatic fun key(): Int = 0 }
