import javax.microedition.midlet.MIDlet;

/**
 * The phone's identity for the billing texts and links, read once from the system properties and
 * the MIDlet's properties. Every value is a single word of letters, digits and . _ - / (never
 * null), so it fits between the spaces of an SMS text and in a URL.
 */
final class DeviceInfo {
    /** Properties in which phone makers report the IMEI. */
    private static final String[] ID_KEYS = { "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei",
            "com.motorola.IMEI", "phone.imei" };
    private static int platformType;
    private static String platformName = "";
    private static String vendor = "";
    private static String model = "";
    private static String deviceId = "0";
    private static String version = "";

    DeviceInfo(MIDlet app) {
        String platform = System.getProperty("microedition.platform");
        // 1: the phone does not name itself, so the texts carry no device details.
        platformType = platform == null ? 1 : 0;
        platformName = clean(platform);
        // "Nokia6300/05.00": the letters before the first digit name the vendor, the rest up to
        // '/' the model.
        int end = platformName.indexOf('/');
        if (end < 0) end = platformName.length();
        int digit = 0;
        while (digit < end && !Character.isDigit(platformName.charAt(digit))) digit++;
        vendor = platformName.substring(0, digit);
        model = platformName.substring(digit, end);
        for (int i = 0; i < ID_KEYS.length && "0".equals(deviceId); i++) {
            String id = clean(System.getProperty(ID_KEYS[i]));
            if (id.length() > 0) deviceId = id;
        }
        if (app != null) version = clean(app.getAppProperty("MIDlet-Version"));
    }

    /** Keeps letters, digits and . _ - / of a property value; null gives "". */
    private static String clean(String value) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; value != null && i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 128 && (Character.isDigit(c) || Character.isUpperCase(c) || Character.isLowerCase(c) || "._-/".indexOf(c) >= 0))
                buffer.append(c);
        }
        return buffer.toString();
    }

    static int getPlatformType() {
        return platformType;
    }

    static String getVendor() {
        return vendor;
    }

    static String getModel() {
        return model;
    }

    static String getPlatformName() {
        return platformName;
    }

    static String getDeviceId() {
        return deviceId;
    }

    static String getVersion() {
        return version;
    }
}
