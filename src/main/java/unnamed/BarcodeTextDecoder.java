/*
 * Turns codeword arrays into text, where codewords[0] holds the array's used length. Each decode
 * method starts at a given index and returns the index where it stopped, so a caller can continue
 * from there. Numeric decoding collects runs of up to 15 codewords below 900, reads each run as a
 * base-900 number using the shared POWERS_OF_900 table, and appends its digits. Text decoding
 * splits each codeword below 900 into two base-30 values and passes them through a mode machine
 * that yields letters, MIXED_CHARS or PUNCTUATION_CHARS.
 */
package unnamed;

import com.google.zxing.FormatException;

import java.math.BigInteger;

public abstract class BarcodeTextDecoder {
    public static final char[] PUNCTUATION_CHARS = ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'".toCharArray();
    /**
     * Its 25 entries match mixed-mode values 0 to 24. Value 25 switches to punctuation mode
     * instead of producing a character.
     */
    public static final char[] MIXED_CHARS = "0123456789&\r\t,:#-.$/+%*=^".toCharArray();
    /**
     * Holds 900^0 through 900^15. A full group of 15 codewords uses exponents up to 14 only.
     */
    public static final BigInteger[] POWERS_OF_900;

    static {
        BigInteger[] powers = new BigInteger[16];
        POWERS_OF_900 = powers;
        powers[0] = BigInteger.ONE;
        BigInteger base = BigInteger.valueOf(900L);
        powers[1] = base;
        for (int i = 2; i < powers.length; i++) {
            powers[i] = powers[i - 1].multiply(base);
        }
    }

    /**
     * Reads the first count codewords as base-900 digits, most significant first, so codeword i is
     * weighted by 900^(count-1-i). A count of 0 gives "0", which has no leading 1 and so throws.
     */
    public static String toNumericString(int[] codewords, int count) throws FormatException {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < count; i++) {
            value = value.add(POWERS_OF_900[(count - i) - 1].multiply(BigInteger.valueOf(codewords[i])));
        }
        String digits = value.toString();
        // Each numeric group carries a leading 1 that is stripped; without it FormatException is
        // thrown.
        // Example: [1, 624] gives 1*900+624 = 1524, which yields "524".
        if (digits.charAt(0) == '1') {
            return digits.substring(1);
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * Returns the position of the stop codeword, not the position after it, or the length when the
     * array runs out. Example: [4, 1, 624, 900] from index 1 buffers 1 and 624, stops at the 900,
     * appends "524" and returns 3.
     */
    public static int decodeNumericCompaction(int[] codewords, int index, StringBuilder result) throws FormatException {
        int[] numericCodewords = new int[15];
        int position = index;
        int count = 0;
        boolean end = false;
        while (true) {
            int length = codewords[0];
            if (position >= length || end) {
                break;
            }
            int next = position + 1;
            int code = codewords[position];
            // Marks the last codeword so the pending group is still flushed when no stop codeword
            // follows.
            if (next == length) {
                end = true;
            }
            if (code >= 900) {
                // 900, 901, 922, 923, 924 and 928 end the run without advancing position. Any
                // other value of 900 or more is skipped.
                if (code != 900 && code != 901 && code != 928) {
                    switch (code) {
                        case 922:
                        case 923:
                        case 924:
                            end = true;
                            break;
                        default:
                            position = next;
                            break;
                    }
                } else {
                    end = true;
                }
            } else {
                numericCodewords[count] = code;
                count++;
                position = next;
            }
            // A group is flushed when it reaches 15 codewords, when a 902 was skipped, or at the
            // end. The count check keeps an empty group from reaching toNumericString.
            if ((count % 15 == 0 || code == 902 || end) && count > 0) {
                result.append(toNumericString(numericCodewords, count));
                count = 0;
            }
        }
        return position;
    }

    /**
     * Works in two passes: the first expands codewords into base-30 values in textData, and the
     * second maps those values to characters.
     */
    public static int decodeTextCompaction(int[] codewords, int index, StringBuilder result) {
        // Each codeword yields at most two values, so twice the number of remaining codewords
        // bounds both buffers.
        int capacity = (codewords[0] - index) << 1;
        int[] textData = new int[capacity];
        int[] byteData = new int[capacity];
        int count = 0;
        boolean end = false;
        while (index < codewords[0] && !end) {
            int next = index + 1;
            int code = codewords[index];
            if (code < 900) {
                // Example: 95 becomes 3 and 5, which give 'D' and 'F' in upper mode.
                textData[count] = code / 30;
                textData[count + 1] = code % 30;
                count += 2;
                index = next;
            } else if (code == 913) {
                textData[count] = 913;
                index = next + 1;
                byteData[count] = codewords[next];
                count++;
            } else {
                switch (code) {
                    case 900:
                        textData[count] = 900;
                        count++;
                        index = next;
                        break;
                    case 901:
                    case 902:
                    case 922:
                    case 923:
                    case 924:
                    case 928:
                        end = true;
                        break;
                    default:
                        index = next;
                        break;
                }
            }
        }
        // modes: 1 upper, 2 lower, 3 mixed, 4 punctuation, 5 upper shift, 6 punctuation shift
        int mode = 1;
        // Remembers the mode to return to after a one-value shift (mode 5 or 6).
        int priorMode = 1;
        for (int i = 0; i < count; i++) {
            int code = textData[i];
            char ch = 0;
            // Cases are offset by one, so case 0 handles mode 1 (upper) and case 5 handles mode 6
            // (punctuation shift).
            switch (mode - 1) {
                case 0:
                    if (code < 26) {
                        ch = (char) (code + 65);
                    } else if (code == 26) {
                        ch = ' ';
                    } else if (code == 27) {
                        mode = 2;
                    } else if (code == 28) {
                        mode = 3;
                    } else if (code == 29) {
                        priorMode = mode;
                        mode = 6;
                    } else if (code == 900) {
                        mode = 1;
                    } else if (code == 913) {
                        result.append((char) byteData[i]);
                    }
                    break;
                case 1:
                    if (code < 26) {
                        ch = (char) (code + 97);
                    } else if (code == 26) {
                        ch = ' ';
                    } else if (code == 27) {
                        // In lower mode, 27 shifts to upper for one value rather than latching to
                        // upper.
                        priorMode = mode;
                        mode = 5;
                    } else if (code == 28) {
                        mode = 3;
                    } else if (code == 29) {
                        priorMode = mode;
                        mode = 6;
                    } else if (code == 900) {
                        mode = 1;
                    } else if (code == 913) {
                        result.append((char) byteData[i]);
                    }
                    break;
                case 2:
                    if (code < 25) {
                        ch = MIXED_CHARS[code];
                    } else if (code == 25) {
                        mode = 4;
                    } else if (code == 26) {
                        ch = ' ';
                    } else if (code == 27) {
                        mode = 2;
                    } else if (code == 28 || code == 900) {
                        mode = 1;
                    } else if (code == 29) {
                        priorMode = mode;
                        mode = 6;
                    } else if (code == 913) {
                        result.append((char) byteData[i]);
                    }
                    break;
                case 3:
                    if (code < 29) {
                        ch = PUNCTUATION_CHARS[code];
                    } else if (code == 29 || code == 900) {
                        mode = 1;
                    } else if (code == 913) {
                        result.append((char) byteData[i]);
                    }
                    break;
                case 4:
                    if (code < 26) {
                        ch = (char) (code + 65);
                        mode = priorMode;
                    } else if (code == 26) {
                        ch = ' ';
                        mode = priorMode;
                    } else if (code == 900) {
                        mode = 1;
                    } else {
                        mode = priorMode;
                    }
                    break;
                case 5:
                    // Here 29 or 900 goes to upper mode instead of returning to priorMode.
                    if (code < 29) {
                        ch = PUNCTUATION_CHARS[code];
                        mode = priorMode;
                    } else if (code == 29 || code == 900) {
                        mode = 1;
                    } else {
                        if (code == 913) {
                            result.append((char) byteData[i]);
                        }
                        mode = priorMode;
                    }
                    break;
                default:
                    break;
            }
            // ch stays 0 for mode changes and raw bytes, so nothing more is appended for them.
            if (ch != 0) {
                result.append(ch);
            }
        }
        return index;
    }
}
