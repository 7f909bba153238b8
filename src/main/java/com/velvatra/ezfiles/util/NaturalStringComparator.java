/*
 * Orders strings so that embedded ASCII numbers compare by value and circled-digit characters by
 * the number they show, and uses the supplied Collator for everything else. compare calls
 * prepareNumericRuns to find where the strings first differ and classify that spot, filling two
 * ComparePosition records with the bounds of the numeric run there. compare then ranks by
 * significant digit count, then digit by digit, then by leading zeros. The records come from a
 * concurrent pool and are returned in finally, so concurrent compare calls each get their own
 * pair.
 */
package com.velvatra.ezfiles.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NaturalStringComparator implements Comparator<String> {
    Collator collator;

    /**
     * Reuses ComparePosition records across calls; it holds at most as many as were ever in use at
     * once.
     */
    ObjectPool<ComparePosition> pool;

    public NaturalStringComparator(Collator collator) {
        this.collator = collator;
        pool = new ObjectPool<ComparePosition>() {
            @Override
            protected ComparePosition create() {
                return new ComparePosition();
            }
        };
    }

    /**
     * Compares by displayed number first and breaks ties on the raw char value; e.g. 9313 and 9333
     * both map to 2, so the tie falls to 9313 - 9333 = -20.
     */
    private int compareChars(char char1, char char2) {
        int charVal1 = circledDigitValue(char1);
        int charVal2 = circledDigitValue(char2);
        int diff = charVal1 - charVal2;
        if (diff != 0) {
            return diff;
        } else {
            return char1 - char2;
        }
    }

    /**
     * Returns the index of the last ASCII digit in the run starting at pos, or length - 1 if the
     * run reaches the end; e.g. "ab12c" from 2 gives 3.
     */
    private int findDigitEnd(int pos, String value) {
        for (int i = pos; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (!isAsciiDigit(ch)) {
                return i - 1;
            }
        }

        return value.length() - 1;
    }

    // Returns 1 to fall back to the collator, 2 when differing numeric runs were located,
    // 3 when the first difference is between two circled digits.
    private int prepareNumericRuns(String value1, ComparePosition pos1,
                                   String value2, ComparePosition pos2) {
        boolean found = false;
        int v = 0;
        boolean inNumbers = false;
        int numbersStart = 0;
        // Scans the common prefix, tracking in numbersStart where value1's current digit run
        // began; the strings agree at every index before v.
        while (v < value1.length() && v < value2.length()) {
            char ch1 = value1.charAt(v);
            char ch2 = value2.charAt(v);
            if (ch1 != ch2) {
                // For two differing digits the compared run starts where any shared digits began;
                // e.g. "x12" vs "x19" differ at 2 but start at 1.
                if (isAsciiDigit(ch1) && isAsciiDigit(ch2)) {
                    if (inNumbers) {
                        pos1.start = numbersStart;
                        pos2.start = numbersStart;
                    } else {
                        pos1.start = v;
                        pos2.start = v;
                    }
                } else if (!isAsciiDigit(ch1) && !isAsciiDigit(ch2)) {
                    if (isCircledDigit(ch1) && isCircledDigit(ch2)) {
                        pos1.start = v;
                        pos2.start = v;
                        return 3;
                    }

                    return 1;
                } else if (inNumbers) {
                    pos1.start = numbersStart;
                    pos2.start = numbersStart;
                } else {
                    return 1;
                }

                found = true;
                break;
            }

            if (isAsciiDigit(value1.charAt(v))) {
                if (!inNumbers) {
                    numbersStart = v;
                    inNumbers = true;
                }
            } else {
                inNumbers = false;
            }

            v++;
        }

        // One string is a prefix of the other. If the longer one continues the trailing shared run
        // with a digit, as in "v1" vs "v10", that run is compared; equal strings fall through to
        // the collator.
        if (!found && inNumbers) {
            if (value1.length() != value2.length()) {
                if (value2.length() > value1.length() && isAsciiDigit(value2.charAt(value1.length()))) {
                    pos1.start = numbersStart;
                    pos2.start = numbersStart;
                    found = true;
                } else if (value1.length() > value2.length() && isAsciiDigit(value1.charAt(value2.length()))) {
                    pos1.start = numbersStart;
                    pos2.start = numbersStart;
                    found = true;
                }
            }
        }

        if (!found) {
            return 1;
        }

        // Leading zeros are skipped first, so start..digitStart covers the zeros and
        // digitStart..digitEnd the significant digits.
        pos1.digitStart = findDigitStart(pos1.start, value1);
        pos2.digitStart = findDigitStart(pos2.start, value2);
        pos1.digitEnd = findDigitEnd(pos1.digitStart, value1);
        pos2.digitEnd = findDigitEnd(pos2.digitStart, value2);
        return 2;
    }

    /**
     * Each of the three 20-wide blocks starting at 9312 maps to 1..20, and the other circled
     * ranges map to their own counts; the endpoints 9450 and 9471 map to 0.
     */
    private int circledDigitValue(char c) {
        if (c >= 9312 && c <= 9371) {
            if (c >= 9312 && c <= 9331) {
                return c - 9312 + 1;
            } else if (c >= 9332 && c <= 9351) {
                return c - 9332 + 1;
            } else if (c >= 9352 && c <= 9371) {
                return c - 9352 + 1;
            }
        } else if (c >= 9450 && c <= 9471) {
            if (c != 9450 && c != 9471) {
                if (c >= 9451 && c <= '⓴') {
                    return c - 9451 + 11;
                }

                if (c >= '⓵' && c <= '⓾') {
                    return c - '⓵' + 1;
                }
            }

            return 0;
        } else if (c >= '❶' && c <= '\u277f') {
            return c - '❶' + 1;
        }

        AssertUtils.reportUnreachable("NOT REACHABLE");
        return -1;
    }

    /**
     * Returns the first non-zero digit at or after pos; an all-zero run returns its last zero, so
     * one digit is kept. For example, "a00b" from 1 gives 2.
     */
    private int findDigitStart(int pos, String value) {
        int start;
        for (start = pos; start < value.length(); ++start) {
            char ch = value.charAt(start);
            if (!isAsciiDigit(ch)) {
                return start - 1;
            }

            if (ch != '0') {
                return start;
            }
        }

        return value.length() - 1;
    }

    @Override
    public int compare(String s1, String s2) {
        if (s1 != null && s2 != null) {
            ComparePosition pos1 = pool.acquire();
            ComparePosition pos2 = pool.acquire();
            int result;
            try {
                result = prepareNumericRuns(s1, pos1, s2, pos2);
                int diff;

                if (result == 1) {
                    return collator.compare(s1, s2);
                }

                if (result == 3) {
                    return compareChars(s1.charAt(pos1.start), s2.charAt(pos2.start));
                }

                // Fewer significant digits sorts first: for "file9" vs "file10" the values are 0
                // and 1, giving -1.
                diff = pos1.significantLength() - pos2.significantLength();
                if (diff != 0) {
                    return diff;
                }

                int s1Pos = pos1.digitStart;
                int s2Pos = pos2.digitStart;

                // Both runs are now the same length, so s1's bounds also bound s2, and the first
                // differing digit decides.
                do {
                    int ch1 = s1.charAt(s1Pos);
                    int ch2 = s2.charAt(s2Pos);
                    diff = ch1 - ch2;
                    if (diff != 0) {
                        return diff;
                    }

                    ++s1Pos;
                    ++s2Pos;
                } while (s1Pos <= pos1.digitEnd);

                // For equal values, more leading zeros sorts first; e.g. "a007" vs "a7" gives 0 -
                // 2 = -2.
                int leadingZeroesS1 = pos1.leadingZeroCount();
                int leadingZeroesS2 = pos2.leadingZeroCount();
                diff = (leadingZeroesS2 - leadingZeroesS1);
                if (diff != 0) {
                    return diff;
                }

                AssertUtils.reportUnreachable("Not reachable");
                result = 0;
            } finally {
                // Releasing in finally returns the records on every early return above.
                pool.release(pos1);
                pool.release(pos2);
            }

            return result;
        } else {
            throw new NullPointerException("null argument");
        }
    }

    private boolean isAsciiDigit(char c) {
        return c >= 48 && c <= 57;
    }

    private boolean isCircledDigit(char c) {
        if (c >= 9312 && c <= 9371) {
            return true;
        } else if (c >= 9450 && c <= 9471) {
            return true;
        } else {
            return c >= '❶' && c <= '\u277f';
        }
    }

    /**
     * Inclusive indexes of one string's numeric run: the run start including leading zeros, the
     * first significant digit, and the last digit.
     */
    class ComparePosition {
        int start;
        int digitStart;
        int digitEnd;

        /**
         * Returns one less than the significant digit count; only differences between two records
         * are used.
         */
        int significantLength() {
            return digitEnd - digitStart;
        }

        int leadingZeroCount() {
            return digitStart - start;
        }

        ComparePosition() {
        }
    }

    private static abstract class ObjectPool<T> {
        private ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<T>();

        public T acquire() {
            T item = items.poll();
            return (item == null) ? create() : item;
        }

        public void release(T item) {
            items.offer(item);
        }

        protected abstract T create();
    }
}
