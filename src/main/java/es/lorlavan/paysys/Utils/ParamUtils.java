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


    private static int scratch;
    private static char[] encryptedChars;
    private static long decryptKey;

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
                   ((ParamUtils) null).superHashCode();
                } catch (Throwable e3) {
                    throw e3;
                }
            }
        }
        return result;
    }

}
