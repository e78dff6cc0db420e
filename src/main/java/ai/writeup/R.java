package ai.writeup;

public final class R {
  private R() {}

  public static final class xml {
    public static int method = 2131820544;

    private xml() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;
    public static int keyboard = 2131427375;

    private layout() {}
  }

  public static final class string {
    public static int api_key_hint = 2131623964;
    public static int app_name = 2131623965;
    public static int enable_keyboard = 2131623984;
    public static int failed = 2131623990;
    public static int grant_mic = 2131623991;
    public static int ime_label = 2131623994;
    public static int listening = 2131623996;
    public static int mic_denied = 2131624035;
    public static int mic_granted = 2131624036;
    public static int mic_label = 2131624037;
    public static int mic_unavailable = 2131624038;
    public static int mode_codemix = 2131624039;
    public static int mode_translit = 2131624040;
    public static int needs_mic_permission = 2131624103;
    public static int needs_setup = 2131624104;
    public static int no_speech = 2131624105;
    public static int output_style = 2131624106;
    public static int provider_azure = 2131624112;
    public static int provider_sarvam = 2131624113;
    public static int save = 2131624114;
    public static int saved = 2131624115;
    public static int setup_blurb = 2131624120;
    public static int setup_title = 2131624121;
    public static int speech_engine = 2131624124;
    public static int token_required = 2131624126;
    public static int transcribing = 2131624127;

    private string() {}
  }

  public static final class drawable {
    public static int mic_bg = 2131165358;

    private drawable() {}
  }

  public static final class id {
    public static int backspace = 2131230801;
    public static int deviceToken = 2131230851;
    public static int enableKeyboard = 2131230874;
    public static int enter = 2131230877;
    public static int grantMic = 2131230903;
    public static int mic = 2131230964;
    public static int modeCodemix = 2131230967;
    public static int modeGroup = 2131230968;
    public static int modeTranslit = 2131230969;
    public static int providerAzure = 2131231050;
    public static int providerGroup = 2131231051;
    public static int providerSarvam = 2131231052;
    public static int save = 2131231064;
    public static int space = 2131231099;
    public static int status = 2131231117;
    public static int switchIme = 2131231122;

    private id() {}
  }
}
