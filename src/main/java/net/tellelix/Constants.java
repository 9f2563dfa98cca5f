package net.tellelix;

/**
 * Addresses of the radio directory, here the stand-in server of stubs/ on this machine, and the
 * radio that plays before any has been chosen.
 */
public class Constants {
    public static final String HOST = "http://localhost:18089/";
    /**
     * The part after HOST is also the key under which RadioProviderTest reads the cached answer.
     */
    public static final String url = HOST + "getRadios?cat=6";
    public static final String LOGO_URL = HOST + "logo/";
    public static final Radio DEFAULT_RADIO = new Radio();

    static {
        DEFAULT_RADIO.setId(1);
        DEFAULT_RADIO.setName("Anatolia FM");
        DEFAULT_RADIO.setUrl(HOST + "stream/Anatolia%20Morning");
        DEFAULT_RADIO.setLogo("anatolia");
        DEFAULT_RADIO.setCategoryId(1);
        DEFAULT_RADIO.setCode("anatolia");
    }
}
