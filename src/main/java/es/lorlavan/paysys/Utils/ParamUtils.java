/*
 * Checks that a payment request and its response fit together, working on string entries whose
 * fields are read through selectPart. isValidRequest is the entry point: it checks the operation's
 * first entry and the response's second entry against fixed lists of names, then uses
 * hasValueForKey to require one key/value pair in both. The static counters scratch and cursor are
 * shared by every method, which advance them on each call, so which branch some checks take
 * depends on the calls made before.
 */
package es.lorlavan.paysys.Utils;

class ParamUtils { 
   private static String substringAfter(String text, String delimiter) {
        if (isNullOrEmpty(text)) {
            int slot = scratch + 77;
            cursor = slot % 128;
            return text;
        }
        if (delimiter == null) {
            return "";
        }
        int delimiterIndex = text.indexOf(delimiter);
        if (delimiterIndex == -1) {
            int current = cursor;
            int slot = current + 31;
            scratch = slot % 128;
            int slot2 = current + 121;
            scratch = slot2 % 128;
            return "";
        }
        int startIndex = delimiterIndex + delimiter.length();
        return text.substring(startIndex);
    }




    private static int cursor = 1;


    /**
     * Kept in 0 to 127 by each update; its parity picks between alternative branches in several
     * methods.
     */
    private static int scratch = 0;
    private static char[] encryptedChars;
    private static long decryptKey;

    // The obfuscator filled encryptedChars and decryptKey here from data that is not in the tree; this
    // replacement fills nothing, so the class cannot finish loading (it is left unusable on purpose).
    private static void initKeys() {
    }

    // Decodes a string from the shared encrypted character table.
    private static String decryptString(int offset, int length, char mask) {
        Object lock = com.guardsquare.dexguard.c.b;
        synchronized (lock) {
            char[] result = new char[length];
            com.guardsquare.dexguard.c.a = 0;
            while (com.guardsquare.dexguard.c.a < length) {
                char encryptedChar = encryptedChars[com.guardsquare.dexguard.c.a + offset];
                long key = (long) com.guardsquare.dexguard.c.a * decryptKey;
                int decryptedCharValue = (int) (encryptedChar ^ key ^ mask);
                result[com.guardsquare.dexguard.c.a] = (char) decryptedCharValue;
                com.guardsquare.dexguard.c.a++;
            }
            return new String(result);
        }
    }






    static String lastKey;
    static String tokenD;
    static String tokenB;

    static String lastValue;
    static String tokenC2;
    static String tokenH;
    static String tokenJ;
    static String tokenI;
    static String tokenF;
    static String tokenG;
    
    static {
        initKeys();
        lastKey = decryptString(534, 1203, '\u0000').intern();
        tokenD = decryptString(1737, 1715, '\u0000').intern();
        tokenB = decryptString(3452, 1367, '\u0000').intern();
        lastValue = decryptString(4819, 1695, '\u0000').intern();
        tokenC2 = decryptString(6514, 1703, '\ua15f').intern();
        tokenH = decryptString(8217, 1776, '\u0000').intern();
        tokenJ = decryptString(9993, 1337, '\uc03e').intern();
        tokenI = decryptString(11330, 1719, '\u0000').intern();
        tokenF = decryptString(13049, 1873, '\u7fea').intern();
        tokenG = decryptString(14922, 1293, '\u9760').intern();
        int slot = cursor + 53;
        scratch = slot % 128;
        if ((slot % 2 != 0 ? 36 : 88) != 88) {
            try {
               int length = ((Object[]) null).length;
            } catch (Throwable e2) {
                throw e2;
            }
        }
    }





    static boolean isMatchingRequest(String[] primary, String[] secondary) {
        boolean matched = false;
        if (!selectPart(0, primary[0]).equals(decryptString(8, 13, '\u4099').intern())
                && !selectPart(0, primary[0]).equals(decryptString(21, 18, '\ucaf0').intern())) {
            int slot1 = scratch + 45;
            cursor = slot1 % 128;
            if ((slot1 % 2 == 0 ? !selectPart(1, primary[1]).equals(decryptString(89, 127, '\u0000').intern())
                    : !selectPart(0, primary[0]).equals(decryptString(39, 18, '\u0000').intern()))
                    && !selectPart(0, primary[0]).equals(decryptString(57, 17, '\u0000').intern())
                    && !selectPart(0, primary[0]).equals(decryptString(74, 21, '\u0000').intern())) {
                int slot2 = cursor + 101;
                scratch = slot2 % 128;
                if ((slot2 % 2 != 0 ? !selectPart(1, primary[1]).equals(decryptString(127, 69, '\u0000').intern())
                        : !selectPart(0, primary[0]).equals(decryptString(95, 21, '\u0000').intern()))
                        && !selectPart(0, primary[0]).equals(decryptString(116, 19, '\u9a1d').intern())
                        && !selectPart(0, primary[0]).equals(decryptString(135, 22, '\u0000').intern())) {
                    int slot3 = scratch + 5;
                    cursor = slot3 % 128;
                    if ((slot3 % 2 == 0 ? !selectPart(0, primary[0]).equals(decryptString(4458, 78, '\u9049').intern())
                            : !selectPart(0, primary[0]).equals(decryptString(157, 17, '\u9049').intern()))
                            && !selectPart(0, primary[0]).equals(decryptString(174, 21, '\ub8ab').intern())) {
                        int slot4 = scratch + 13;
                        cursor = slot4 % 128;
                        if ((slot4 % 2 == 0 ? !selectPart(1, primary[0]).equals(decryptString(17650, 54, '\u0000').intern())
                                : !selectPart(0, primary[0]).equals(decryptString(195, 21, '\u0000').intern()))
                                && !selectPart(0, primary[0]).equals(decryptString(216, 19, '\uc8fb').intern())) {
                            int slot5 = scratch + 59;
                            cursor = slot5 % 128;
                            if ((slot5 % 2 == 0 ? !selectPart(1, primary[0]).equals(decryptString(5254, 86, '\u0528').intern())
                                    : !selectPart(0, primary[0]).equals(decryptString(235, 21, '\u0528').intern()))
                                    && !selectPart(0, primary[0]).equals(decryptString(256, 23, '\ua73f').intern())) {
                                return matched;
                            }
                        }
                    }
                }
            }
        }
        if (selectPart(0, secondary[1]).equals(decryptString(279, 16, '\ueea0').intern())
                && hasValueForKey(primary, decryptString(295, 6, '\u91e8').intern(), decryptString(301, 3, '\uffaa').intern())
                && hasValueForKey(secondary, decryptString(295, 6, '\u91e8').intern(), decryptString(301, 3, '\uffaa').intern())) {
            matched = true;
        }
        return matched;
    }

        
    private static String selectPart(int index, String source) {
        String[] tokens = {decryptString(0, 3, '\u0000').intern(), decryptString(3, 2, '\uec2b').intern(), decryptString(5, 3, '\ubae0').intern()};
        String result;
        if (extractValue(source, tokens[index]) == null) {
            if (substringAfter(source, tokens[index]) != null) {
                result = substringAfter(source, tokens[index]);
            } else {
                int slot = cursor + 41;
                scratch = slot % 128;
                result = "";
            }
        } else {
            int slot = cursor + 71;
            scratch = slot % 128;
            if (slot % 2 == 0) {
                result = extractValue(source, tokens[index]);
            } else {
                result = extractValue(source, tokens[index]);
                try {
                   new ParamUtils().super$hashCode();
                } catch (Throwable e3) {
                    throw e3;
                }
            }
        }
        return result;
    }

    // Walks the entries while they carry the given key; a non-empty value that differs fails the check,
    // the first entry with another key ends the walk with false.
    static boolean hasValueForKey(String[] keyValuePairs, String key, String value) {
        int length = keyValuePairs.length;
        // The result of this update is not read again within this method.
        int step = scratch + 85;
        cursor = step % 128;
        int parity = step % 2;
        boolean result = false;
        int index = 0;
        while (true) {
            // Reaching the end means every entry carried the key, so an empty array also returns
            // true.
            if (index >= length) {
                result = true;
                return result;
            }
            String keyValue = keyValuePairs[index];
            if (!selectPart(1, keyValue).equalsIgnoreCase(key)) {
                break;
            }
            int branch = scratch + 39;
            cursor = branch % 128;
            skip: {
                // Either parity requires part 2 to be non-empty before the value is compared.
                if (branch % 2 == 0) {
                    if (selectPart(2, keyValue).equalsIgnoreCase("")) {
                        break skip;
                    }
                } else {
                    if (selectPart(2, keyValue).equalsIgnoreCase("")) {
                        break skip;
                    }
                }
                int next = cursor + 9;
                scratch = next % 128;
                int nextParity = next % 2;
                // Entries whose checked part is empty are skipped; otherwise part 2 must equal the
                // value, ignoring case, or the walk ends with false.
                if (!selectPart(2, keyValue).equalsIgnoreCase(value)) {
                    return result;
                }
            }
            index++;
        }
        return result;
    }

    // Returns the text between the key and the next comma, or null if either is missing.
    private static String extractValue(String parameters, String key) {
        int step = scratch + 43;
        cursor = step % 128;
        if (step % 2 == 0) {
            boolean present;
            try {
                new ParamUtils().super$hashCode();
                present = parameters != null;
            } catch (Throwable t) {
                throw t;
            }
            if (!present) {
                return null;
            }
        } else if (parameters == null) {
            return null;
        }
        int i2 = cursor + 109;
        scratch = i2 % 128;
        int i3 = i2 % 2;
        if (key != null) {
            int valueStart = parameters.indexOf(key);
            if (valueStart != -1) {
                // 44 is the comma character; the search starts just after the key, so a comma
                // inside the key is not taken as the end.
                int valueEnd = parameters.indexOf(44, key.length() + valueStart);
                if (valueEnd != -1) {
                    int i5 = scratch + 69;
                    cursor = i5 % 128;
                    int i6 = i5 % 2;
                    return parameters.substring(valueStart + key.length(), valueEnd);
                }
            }
        }
        return null;
    }

    /**
     * Returns true for null or zero-length input and false otherwise.
     */
    private static boolean isNullOrEmpty(CharSequence s) {
        int step = scratch + 35;
        cursor = step % 128;
        int parity = step % 2;
        boolean empty = false;
        if (parity == 0) {
            boolean present;
            try {
                new ParamUtils().super$hashCode();
                present = s != null;
            } catch (Throwable t) {
                throw t;
            }
            if (!present) {
                empty = true;
                int i4 = cursor + 99;
                scratch = i4 % 128;
                int i5 = i4 % 2;
                return empty;
            }
        } else if (s == null) {
            empty = true;
            int i3 = cursor + 99;
            scratch = i3 % 128;
            int i4 = i3 % 2;
            return empty;
        }
        if (s.length() == 0) {
            empty = true;
        }
        int i3 = cursor + 99;
        scratch = i3 % 128;
        int i4 = i3 % 2;
        return empty;
    }

    /**
     * Needs at least one operation entry (count would otherwise be negative) and at least two
     * result entries, since result[1] is read.
     */
    static boolean isValidRequest(String[] operation, String[] result) {
        int length = operation.length;
        boolean valid = true;
        int count = length - 1;
        String[] parameters = new String[count];
        // The operation's first entry is left out of the key check, but the result array is passed
        // whole, so result[0] must carry the key too.
        System.arraycopy(operation, 1, parameters, 0, count);
        boolean operationAllowed;
        if (!selectPart(0, operation[0]).equals(decryptString(304, 15, '\0').intern())
                && !selectPart(0, operation[0]).equals(decryptString(319, 17, '\0').intern())
                && !selectPart(0, operation[0]).equals(decryptString(336, 17, '\u5f96').intern())
                && !selectPart(0, operation[0]).equals(decryptString(353, 15, '\u6f1e').intern())) {
            int i3 = scratch + 75;
            cursor = i3 % 128;
            // On an even counter this test reads operation[1] instead of operation[0], so that
            // entry must then exist.
            if ((i3 % 2 == 0 ? !selectPart(1, operation[1]).equals(decryptString(26944, 15, '\0').intern())
                    : !selectPart(0, operation[0]).equals(decryptString(368, 15, '\0').intern()))
                    && !selectPart(0, operation[0]).equals(decryptString(383, 13, '\0').intern())
                    && !selectPart(0, operation[0]).equals(decryptString(396, 16, '\u7ec8').intern())) {
                int i4 = cursor + 107;
                scratch = i4 % 128;
                int i5 = i4 % 2;
                operationAllowed = selectPart(0, operation[0]).equals(decryptString(412, 14, '\u05b8').intern());
            } else {
                operationAllowed = true;
            }
        } else {
            operationAllowed = true;
        }
        boolean resultAllowed;
        // The response is allowed only when part 0 of its second entry matches one of three fixed
        // names.
        if (!selectPart(0, result[1]).equals(decryptString(426, 34, '\0').intern())
                && !selectPart(0, result[1]).equals(decryptString(460, 23, '\ubcf5').intern())
                && !selectPart(0, result[1]).equals(decryptString(483, 23, '\0').intern())) {
            resultAllowed = false;
        } else {
            int i4 = scratch + 51;
            cursor = i4 % 128;
            int i5 = i4 % 2;
            resultAllowed = true;
        }
        boolean keysMatch;
        // Both arrays must pass the same key/value check; a failure on the first array means the
        // second is never checked.
        if (hasValueForKey(parameters, decryptString(506, 12, '\0').intern(), decryptString(518, 16, '\0').intern())) {
            int i5 = scratch + 79;
            cursor = i5 % 128;
            int i6 = i5 % 2;
            if (hasValueForKey(result, decryptString(506, 12, '\0').intern(), decryptString(518, 16, '\0').intern())) {
                int i7 = cursor + 111;
                scratch = i7 % 128;
                int i8 = i7 % 2;
                keysMatch = true;
            } else {
                keysMatch = false;
            }
        } else {
            keysMatch = false;
        }
        // All three conditions must hold; any one false makes the request invalid.
        if (operationAllowed && resultAllowed && keysMatch) {
            int i5 = cursor + 9;
            scratch = i5 % 128;
            int i6 = i5 % 2;
        } else {
            valid = false;
        }
        return valid;
    }

    /**
     * Throws the given throwable unchanged; the generic cast lets checked exceptions pass without
     * a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the identity-based hash from Object.
     */
    private int super$hashCode() {
        return super.hashCode();
    }
}
