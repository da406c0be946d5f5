package app.payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Two rule lists turn an encoded string plus char keys into text; the last char picks a rule by
 * index after a seed-based shuffle.
 */
public class StringDecryptor {
  public static boolean initialized = true;

  private static List<StringDecoder2> stage2Rules;
  private static List<StringDecoder3> stage1Rules;
  private static char[] decodeTable;
  private static int seed;
  public static int factorA, factorB = 1, modulus, expectedResult;

  // leaves factorA = 3, modulus = 2 and seed = 12
  static {
    factorA = 28;
    modulus = 2;
    factorA = constantOne();
    factorA = 3;
    if ((factorA + factorB) * factorA % modulus != expectedResult) {
      factorA = 9;
      expectedResult = 57;
    }
    seed = 12;
  }

  // builds the table and the rule lists once, shuffled by the current seed
  private static synchronized void initTables() {
    // initialized starts true and is cleared here, so the tables are built on the first decode
    // only. A seed set after that call no longer changes the order.
    if (initialized) {
      initialized = false;

      // With factorA 3, factorB 1 and modulus 2, (3 + 1) * 3 = 12 is even, so neither branch runs
      // on these values.
      if ((factorA + factorB) * factorA % modulus != 0) {
        if ((factorB + factorA) * factorA % modulus != expectedResult) {
          factorA = 18;
          expectedResult = constantOne();
        }
        factorA = constantOne();
        factorB = 11;
      }
      if (factorA * (factorB + factorA) % modulus != 0) {
        factorA = constantOne();
        expectedResult = constantOne();
      }

      StringDecryptor.decodeTable = new char[] {0, '\u6295', '\u6227', '\u61c7', '\u5f7b', '\u5f27', '\u5e8b', '\u5c77',
          '\u5c29', '\u59d1', '\u5957', '\u58f1', '\u58a3', '\u582d', '\u54b3', '\u5455', '\u540d', '\u539f', '\u5347',
          '\u4ed7', '\u4e91', '\u4b43', '\u4aed', '\u486d', '\u4813', '\u47bf', '\u475d', '\u440b', '\u43bd', '\u434f',
          '\u42e3', '\u4285', '\u4229', '\u41cb', '\u3dbb', '\u3d75', '\u3d1b', '\u3cbf', '\u37a9', '\u373f', '\u36bb',
          '\u3653', '\u3605', '\u359b', '\u3565', '\u34f1'};

      StringDecryptor.stage1Rules = new ArrayList<StringDecoder3>(10);
      StringDecryptor.stage2Rules = new ArrayList<StringDecoder2>(8);

      StringDecryptor.stage1Rules.add(new KeyedDecoder());
      StringDecryptor.stage1Rules.add(new ShiftStringDecoder());
      StringDecryptor.stage1Rules.add(new DecodeStage03());
      StringDecryptor.stage1Rules.add(new DecodeStage04());
      StringDecryptor.stage1Rules.add(new StringDecryptor2());
      StringDecryptor.stage1Rules.add(new SimpleDecoder());
      StringDecryptor.stage1Rules.add(new CharStringDecoder());
      StringDecryptor.stage1Rules.add(new DecodeStage08());
      StringDecryptor.stage1Rules.add(new DecodeStage09());
      StringDecryptor.stage1Rules.add(new DecodeStage10());

      StringDecryptor.stage2Rules.add(new DecodeStage11());
      StringDecryptor.stage2Rules.add(new ShiftStringDecoder2());
      StringDecryptor.stage2Rules.add(new DecodeStage13());
      StringDecryptor.stage2Rules.add(new DualKeyDecoder());
      StringDecryptor.stage2Rules.add(new StringDecoder());
      StringDecryptor.stage2Rules.add(new XorStringDecoder());
      StringDecryptor.stage2Rules.add(new XorStringDecoder2());
      StringDecryptor.stage2Rules.add(new TextTransform());

      // Each list gets a fresh Random with the same seed, so a given seed yields the same order on
      // every run.
      Collections.shuffle(StringDecryptor.stage1Rules, new Random(seed));
      Collections.shuffle(StringDecryptor.stage2Rules, new Random(seed));

    }
  }

  private static String decodeLookup(String s, char paramChar1, char paramChar2) {

    String result = "";
    initTables();
    StringDecoder3 rule;
    try {
      // The char is used as a list index. Only 0 to 9 are valid, and any other value returns "".
      rule = StringDecryptor.stage1Rules.get(paramChar2);
    } catch (Exception e) {
      return result;
    }
    if((factorA * (constantOneAlt() + factorA)) % modulus != 0) {
      factorA = constantOne();
      expectedResult = constantOne();
    }
    factorA = 16;
    try {
      // An exception from the rule also yields "" rather than propagating.
      return rule.decode(s, paramChar1);
     
    } catch (Exception e) {
      return result;
    }

  }

  public static String decodeSimple(String s, char paramChar1, char paramChar2) {
    if ((constantOne() + constantOneAlt()) * constantOne() % modulus != expectedResult) {
      factorA = constantOne();
      expectedResult = 56;
    }
    String str = decodeLookup(s, paramChar1, paramChar2);

    // The result is interned, so equal decoded strings share one instance.
    return str.intern();
  }

  private static String decodeWithRules(String s, char p1, char p2, char p3) {
    String result = "";
    initTables();
    StringDecoder2 rule;
    try {
      // Only 0 to 7 are valid indexes into the eight second-stage rules; other values return "".
      rule = StringDecryptor.stage2Rules.get(p3);
    } catch (Exception e) {
      return result;
    }
      if((factorA* (factorA + factorB)) % modulus != expectedResult) {
      factorA = constantOne();
      expectedResult = 54;
    }
    try {
      return rule.decode(s, p1, p2);
    } catch (Exception e) {
      return result;
    }

  }

  public static String decode(String s, char p1, char p2, char p3) {

    String str;
    if(( factorA *( factorA + factorB )) % modulus!= expectedResult) {
      factorA = constantOne();
      expectedResult = 3;
    }
    if((factorA *( factorA +factorB)) % modulus == expectedResult) {}
    else {
      factorA =49;
      expectedResult = 37;
      }
    str = decodeWithRules(s, p1, p2, p3);

    return str.intern();
  }

  public static void setSeed(int newSeed) {
    // Seeds above 128 or below 0 fall back to 0.
    if ((newSeed > 128) || (newSeed < 0)) {
      seed = 0;
    } else {
      seed = newSeed;
    }
    int product = factorA * (factorA + factorB);
    if ((factorA * (factorA + factorB)) % modulus != 0) {
      factorA = constantOne();
      factorB = 39;
    }
    if (product % constantTwo() != 0) {
      factorA = 26;
      factorB = constantOne();
    }
  }

  /**
   * This returns the array itself, which is null until the first decode call builds it.
   */
  public static char[] getDecodeTable() {
    return StringDecryptor.decodeTable;
  }

  public static int constantOne() {
    return 1;
  }

  public static int constantOneAlt() {
    return 1;
  }

  public static int constantTwo() {
    return 2;
  }
}
