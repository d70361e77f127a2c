/*
 * Builds the parameters of a premium SMS purchase from the text resource /dcn.bin, which holds one
 * key:value pair per line. buildSmsParams reads that text, turns some values back into plain form
 * with rotateAlnum, picks at random one code whose listed price equals the request, puts the price
 * into the description and builds the message body, either with the ids packed into five base-62
 * characters or with all ids joined as they are. createPurchase checks the ids and the price first
 * and copies the returned array into a PurchaseInfo, so the order of that array is shared by both
 * methods. Bad input or an unreadable resource ends in an IllegalArgumentException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsBilling {
    private static final Random random = new Random();

    private static String[] buildSmsParams(String cpId, String gameId, String actionId, String formId, int price) {
        try {
            String config = readConfigFile();
            String codeText = findConfigValue(config, "DJSMSCode3");
            boolean found = false;
            Vector codes = null;
            // A missing or empty code value leaves found false, which ends in the exception below.
            if (codeText != null && codeText.length() != 0) {
                String decoded = rotateAlnum(codeText);
                String separator = ";";
                Vector parts = new Vector();
                int separatorLength = separator.length();
                int start = 0;

                // Splits on ';' and keeps empty parts, including one for a trailing separator, so
                // "a;;b;" gives "a", "", "b", "".
                while (decoded.indexOf(separator, start) >= start) {
                    int position = decoded.indexOf(separator, start);
                    if (position == start) {
                        parts.addElement("");
                    } else {
                        parts.addElement(decoded.substring(start, position));
                    }

                    start = position + separatorLength;
                }

                if (start < decoded.length()) {
                    parts.addElement(decoded.substring(start));
                } else {
                    parts.addElement("");
                }

                String[] entries = new String[parts.size()];
                parts.copyInto(entries);
                codes = new Vector();

                // each entry is "code|price"
                for (int idx = 0; idx < entries.length; ++idx) {
                    // Each part is code|price; parts without a code before the bar are skipped. A
                    // price part that is not a whole number throws NumberFormatException, which
                    // the IOException handler does not catch.
                    int bar = entries[idx].indexOf("|");
                    if (bar > 0) {
                        String code = entries[idx].substring(0, bar);
                        if (price == Integer.parseInt(entries[idx].substring(bar + 1))) {
                            found = true;
                            codes.addElement(code);
                        }
                    }
                }
            }

            if (!found) {
                throw new IllegalArgumentException("Phải cung cấp ít nhất một cái thu phí số hiệu!");
            } else if (!found) {
                return null;
            } else {
                int size = codes.size();
                // The random value is made non-negative and used modulo the number of matches, so
                // any matching code can be chosen.
                int pick = random.nextInt();
                if (pick < 0) {
                    pick = -pick;
                }

                String smsCode = (String) codes.elementAt(pick % size);
                String priceText = String.valueOf(price);
                String destination = rotateAlnum(findConfigValue(config, "DJSMSDest3"));
                String description = findConfigValue(config, "DJSMSDesc3");
                StringBuffer buffer = new StringBuffer();
                String moneyTag = "#MONEY#";
                // Only the first #MONEY# in the description is replaced by the price.
                int tagIndex = description.indexOf(moneyTag);
                if (tagIndex != -1) {
                    buffer.append(description.substring(0, tagIndex));
                    buffer.append(priceText);
                    buffer.append(description.substring(tagIndex + moneyTag.length()));
                    description = buffer.toString();
                }

                // A value of exactly "1" selects the short body with the base-62 packed ids;
                // anything else joins cpId, gameId, actionId, formId and the channel as they are.
                boolean shortCode = "1".equals(findConfigValue(config, "DJSMSShortCode3"));
                String channel = rotateAlnum(findConfigValue(config, "DJSMSChan3"));
                String content;
                if (shortCode) {
                    content = (new StringBuffer()).append(smsCode).append(encodeChannelId(cpId, gameId, channel)).toString();
                } else {
                    content = (new StringBuffer()).append(smsCode).append(cpId).append(gameId).append(actionId).append(formId).append(channel).toString();
                }

                String freeText = rotateAlnum(findConfigValue(config, "DJSMSFree3"));
                // Order read by createPurchase: destination, body, price, description, a fixed
                // "2", free text.
                return new String[]{destination, content, priceText, description, "2", freeText};
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed read of the resource is reported as an IllegalArgumentException.
            throw new IllegalArgumentException("Không tìm được thu phí số hiệu!");
        }
    }

    public static PurchaseInfo createPurchase(String cpId, String gameId, String actionId, String formId, int price) {
        // cpId and gameId must each be three characters that Integer.parseInt accepts; actionId
        // may be null or two such characters, formId null or three, and null ones become "00" and
        // "000".
        if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
            throw new IllegalArgumentException("Không có hiệu quả nhà máy hiệu buôn, trò chơi ID!");
        } else if (actionId == null || actionId.length() == 2 && isNumeric(actionId)) {
            if (formId == null || formId.length() == 3 && isNumeric(formId)) {
                // The price must be even and within 1..30; any other value throws.
                if (price > 0 && price <= 30) {
                    if (price % 2 != 0) {
                        throw new IllegalArgumentException("Không có hiệu quả kế phí kim ngạch!");
                    } else {
                        PurchaseInfo info = new PurchaseInfo();
                        String[] params = buildSmsParams(cpId, gameId, actionId == null ? "00" : actionId, formId == null ? "000" : formId, price);
                        info.setDestination(params[0]);
                        info.setContent(params[1]);
                        // params[2] is the requested price itself, so the count below comes out as
                        // 1.
                        int unitPrice = Integer.parseInt(params[2]);
                        info.setPrice(unitPrice);
                        info.setDescription(params[3]);
                        info.setCount(price / unitPrice);
                        // buildSmsParams always puts "2" here, so the free text and the free flag
                        // are set on every purchase.
                        if ("2".equals(params[4])) {
                            info.setFreeText(params[5]);
                            info.setCount(info.getCount());
                            info.setFree(true);
                        }

                        return info;
                    }
                } else {
                    throw new IllegalArgumentException("Không có hiệu quả kế phí kim ngạch!");
                }
            } else {
                throw new IllegalArgumentException("Không có hiệu quả cơ hình ID!");
            }
        } else {
            throw new IllegalArgumentException("Không có hiệu quả động tác ID!");
        }
    }

    private static boolean isNumeric(String text) {
        try {
            // Any exception from parsing counts as not numeric.
            Integer.parseInt(text);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String readConfigFile() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;

        try {
            stream = SmsBilling.class.getResourceAsStream("/dcn.bin");
            byte[] chunk = new byte[512];
            int read;

            // Reads the resource in chunks of 512 bytes until read returns 0 or -1.
            while ((read = stream.read(chunk)) > 0) {
                buffer.append(new String(chunk, 0, read, "UTF-8"));
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        // Carriage returns become spaces, so findConfigValue's trim removes them from lines ending
        // in CRLF.
        return buffer.toString().replace('\r', ' ');
    }

    // Returns the text after ':' on the first line starting with the key.
    private static String findConfigValue(String text, String key) {
        int lineEnd = text.indexOf("\n");
        int lineStart = 0;

        while (lineEnd > 0) {
            String line = text.substring(lineStart, lineEnd).trim();
            if (line.startsWith(key)) {
                // 58 is the character ':'; the value may contain more colons, as only the first
                // one splits.
                return line.substring(line.indexOf(58) + 1);
            }

            lineStart = lineEnd + 1;
            lineEnd = text.indexOf("\n", lineStart);
        }

        return null;
    }

    // Drops the last character and shifts digits and upper-case letters back.
    private static String rotateAlnum(String text) {
        text = text.substring(0, text.length() - 1);
        byte[] bytes = text.getBytes();
        byte[] result = new byte[bytes.length];

        for (int i = 0; i < bytes.length; ++i) {
            byte ch = bytes[i];
            // Digits '0'..'2' become '7'..'9' and '3'..'9' become '0'..'6'; letters 'A'..'C'
            // become 'X'..'Z' and 'D'..'Z' become 'A'..'W'. Lower-case letters and other bytes are
            // left as they are. Example: "D5x" loses its last character and gives "A2".
            if (ch >= 48 && ch <= 57) {
                ch += ch <= 50 ? 7 : -3;
            } else if (ch >= 65 && ch <= 90) {
                ch += ch <= 67 ? 23 : -3;
            }

            result[i] = ch;
        }

        return new String(result);
    }

    // Encodes the joined ids in base 62, left-padded with '0' to five characters.
    private static String encodeChannelId(String cpId, String gameId, String channelId) {
        int code = Integer.parseInt((new StringBuffer()).append(cpId).append(gameId).append(channelId).toString());
        // 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
        if (code > 916132831) {
            throw new IllegalArgumentException((new StringBuffer("cpId:")).append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
        } else {
            byte[] digits = new byte[200];
            int position = 0;

            int remainder;
            do {
                remainder = code % 62;
                byte ch;
                // Digit values 0..9 map to '0'..'9', 10..35 to 'A'..'Z' and 36..61 to 'a'..'z'.
                if (remainder >= 10 && remainder < 36) {
                    ch = (byte) (remainder - 10 + 65);
                } else if (remainder >= 36 && remainder < 62) {
                    ch = (byte) (remainder - 36 + 97);
                } else {
                    ch = (byte) (remainder + 48);
                }

                // Digits are stored least significant first; the loop ends once the last digit is
                // written. Example: 3844 gives '0', '0', then '1', reversed to "100" and padded to
                // "00100".
                digits[position++] = ch;
                if (code < 62) {
                    String result = new String(compactPositive(digits));
                    int padding = 5 - result.length();
                    if (padding == 0) {
                        return result;
                    }

                    StringBuffer buffer = new StringBuffer();

                    for (int i = 0; i < padding; ++i) {
                        buffer.append('0');
                    }

                    buffer.append(result);
                    return buffer.toString();
                }

                code = (code - remainder) / 62;
            } while (true);
        }
    }

    // Reverses the digits written into the buffer, leaving out its unused zero tail.
    private static byte[] compactPositive(byte[] source) {
        byte[] reversed = new byte[source.length];
        int count = 0;

        for (int idx = 0; idx < source.length; ++idx) {
            byte value = source[idx];
            // Only nonzero bytes are counted; every written digit is an ASCII character and the
            // unused tail of the buffer is 0, so the count equals the digits written.
            if (value > 0) {
                ++count;
            }

            reversed[source.length - idx - 1] = value;
        }

        byte[] result = new byte[count];

        for (int idx = 0; idx < count; ++idx) {
            // After reversal the zero tail sits at the front, so the last count bytes are the
            // digits, most significant first.
            result[idx] = reversed[reversed.length - count + idx];
        }

        return result;
    }
}
