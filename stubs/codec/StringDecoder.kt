// Stand-in for the string decoder that the first commit calls and doesn't hold. Its encoded
// literals are empty there, and no working decoder is written (DEVELOPERS.md): each decode hands
// back its input text as it is.
package codec

object StringDecoder {
    @JvmStatic fun decode(text: String, a: Char, b: Char): String = text
    @JvmStatic fun decode(text: String, a: Char, b: Char, c: Char): String = text
}
