// Stand-in for the state the Seos SDK's string decoders carry between their reflective steps
// (which fail, see ReflectionCache): a position and a character.
package com.decoder.state;

public class StringDecodeState {
    public int index;
    public char value;
}
