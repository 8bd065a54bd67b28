package ir.brivato.seyad;

/** Application resources class. */
public final class R {
  private R() {}

  /** Animation resources. */
  public static final class anim {
    public static int bottom_snackbar_enter = 2130903052;
    public static int bottom_snackbar_exit = 2130903053;
    public static int ios_fade_out = 2130903071;
    public static int ios_slide_up = 2130903072;
    public static int rotate = 2130903088;
    public static int shadow_anim = 2130903089;
    public static int snackbar_slide_up = 2130903090;
    public static int top_snackbar_enter = 2130903091;
    public static int top_snackbar_exit = 2130903092;

    private anim() {}
  }

  /** Animator resources. */
  public static final class animator {
    public static int glow_pulse = 2130837513;

    private animator() {}
  }

  /** Attribute resources. */
  public static final class attr {
    public static int reflectionColor = 2130772921;

    private attr() {}
  }

  /** Color resources. */
  public static final class color {
    public static int black = 2131034145;
    public static int darkBlue = 2131034173;
    public static int ic_launcher_background = 2131034222;
    public static int lightBlue = 2131034223;
    public static int luxuryBlue = 2131034224;
    public static int nav_item_color = 2131034879;
    public static int primaryBlue = 2131034882;
    public static int signal_buy_green = 2131034897;
    public static int signal_neutral_gray = 2131034898;
    public static int signal_sell_red = 2131034899;
    public static int white = 2131034908;

    private color() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int baseline_18_up_rating_24 = 2131165346;
    public static int baseline_close_24 = 2131165347;
    public static int bg_alert_dialog = 2131165348;
    public static int bg_alerts_card = 2131165349;
    public static int bg_bottomsheet_blue = 2131165350;
    public static int bg_btn_cancel = 2131165351;
    public static int bg_btn_ok = 2131165352;
    public static int bg_button_blue = 2131165353;
    public static int bg_candle_card = 2131165354;
    public static int bg_input_field = 2131165355;
    public static int bg_lux_blue = 2131165356;
    public static int bg_price_card = 2131165357;
    public static int bg_price_card_color = 2131165358;
    public static int bg_price_card_top = 2131165359;
    public static int bg_titr = 2131165360;
    public static int bg_titr_red = 2131165361;
    public static int bottom_nav_bg = 2131165362;
    public static int bottom_snackbar_bg = 2131165363;
    public static int bottomsheet_background = 2131165364;
    public static int btn_primary = 2131165369;
    public static int button_selector = 2131165374;
    public static int custom_progress = 2131165394;
    public static int dark_theme_svgrepo_com = 2131165395;
    public static int dialog_bg = 2131165401;
    public static int diamond_shadow = 2131165402;
    public static int ffff = 2131165403;
    public static int ghab_vip = 2131165404;
    public static int ghabe_move = 2131165405;
    public static int ghabe_trade = 2131165406;
    public static int glow_light = 2131165407;
    public static int hazard_tile = 2131165410;
    public static int ic_alert_bell = 2131165411;
    public static int ic_arrow_rotate = 2131165413;
    public static int ic_check_green = 2131165420;
    public static int ic_coin_dollar = 2131165423;
    public static int ic_coin_live = 2131165424;
    public static int ic_coin_live_en = 2131165425;
    public static int ic_coin_live_icon = 2131165426;
    public static int ic_coin_nobitex = 2131165427;
    public static int ic_coin_nobitex_icon = 2131165428;
    public static int ic_coin_off = 2131165429;
    public static int ic_coin_onix_khali = 2131165430;
    public static int ic_coin_onix_por = 2131165431;
    public static int ic_coin_onix_por_big = 2131165432;
    public static int ic_coin_pattern_45 = 2131165433;
    public static int ic_coin_setting = 2131165434;
    public static int ic_coin_star = 2131165435;
    public static int ic_coin_tarlux = 2131165436;
    public static int ic_coin_toman = 2131165437;
    public static int ic_launcher_background = 2131165439;
    public static int ic_launcher_foreground = 2131165440;
    public static int ic_signal_buy = 2131165449;
    public static int ic_signal_hold = 2131165450;
    public static int ic_signal_sell = 2131165451;
    public static int ic_stat_name = 2131165452;
    public static int ic_zali_clear_text = 2131165453;
    public static int ic_zali_close = 2131165454;
    public static int ic_zali_serch = 2131165455;
    public static int icon_outline = 2131165456;
    public static int icon_outline_animated = 2131165457;
    public static int input_bg = 2131165459;
    public static int ios_dialog_bg = 2131165460;
    public static int nav_item_ripple = 2131165519;
    public static int nobitex = 2131165521;
    public static int outline_add_home_24 = 2131165535;
    public static int outline_alarm_24 = 2131165536;
    public static int outline_android_wifi_3_bar_question_24 = 2131165537;
    public static int outline_arming_countdown_24 = 2131165538;
    public static int outline_arrow_back_2_24 = 2131165539;
    public static int outline_arrow_drop_down_24 = 2131165540;
    public static int outline_arrow_drop_up_24 = 2131165541;
    public static int progress_bg = 2131165542;
    public static int progress_drawable = 2131165543;
    public static int progress_fill = 2131165544;
    public static int progress_ring = 2131165545;
    public static int seyad_icon = 2131165546;
    public static int seyad_shape = 2131165547;
    public static int shadow_pulse = 2131165548;
    public static int snackbar_background = 2131165549;
    public static int spinner_background = 2131165550;
    public static int spinner_background_ar = 2131165551;
    public static int square_with_glow = 2131165552;
    public static int square_with_glow_anim = 2131165553;
    public static int top_snackbar_bg = 2131165557;

    private drawable() {}
  }

  /** Font resources. */
  public static final class font {
    public static int brivato_en_fa = 2131230720;
    public static int lalezar_regular = 2131230721;
    public static int roboto_light = 2131230722;
    public static int roboto_medium = 2131230723;
    public static int vazir_bold = 2131230724;
    public static int vazir_light = 2131230725;
    public static int vazir_medium = 2131230726;
    public static int vazirmatn = 2131230727;

    private font() {}
  }

  /** Identifier resources. */
  public static final class id {
    public static int CloseService = 2131296260;
    public static int HorizontalScrollView = 2131296262;
    public static int action_show_all = 2131296326;
    public static int action_show_irt = 2131296327;
    public static int action_show_usdt = 2131296328;
    public static int action_sort_dayChange = 2131296329;
    public static int action_sort_lastTrade = 2131296330;
    public static int action_sort_latest = 2131296331;
    public static int action_sort_name = 2131296332;
    public static int action_sort_volume = 2131296333;
    public static int alertDirectionGroup = 2131296340;
    public static int appCoin = 2131296350;
    public static int arzSearch = 2131296352;
    public static int asksRecycler = 2131296354;
    public static int bidsRecycler = 2131296367;
    public static int blurOverlay = 2131296369;
    public static int btnAlert = 2131296375;
    public static int btnApplySort = 2131296376;
    public static int btnBazaar = 2131296377;
    public static int btnCancel = 2131296378;
    public static int btnComant = 2131296379;
    public static int btnDelete = 2131296380;
    public static int btnDirect = 2131296381;
    public static int btnEditPhone = 2131296382;
    public static int btnFavorite = 2131296383;
    public static int btnFilterAll = 2131296384;
    public static int btnFilterIRT = 2131296385;
    public static int btnFilterUSDT = 2131296386;
    public static int btnGoogle = 2131296387;
    public static int btnGrowthService = 2131296388;
    public static int btnLogout = 2131296389;
    public static int btnMyket = 2131296390;
    public static int btnNegative = 2131296391;
    public static int btnOk = 2131296392;
    public static int btnPositive = 2131296393;
    public static int btnRefresh = 2131296394;
    public static int btnSave = 2131296395;
    public static int btnSendOtp = 2131296396;
    public static int btnSettingsAP = 2131296397;
    public static int btnSettingsAR = 2131296398;
    public static int btnSortDayChange = 2131296399;
    public static int btnSortLastTrade = 2131296400;
    public static int btnSortName = 2131296401;
    public static int btnSortPrice = 2131296402;
    public static int btnSortScore = 2131296403;
    public static int btnSortVolume = 2131296404;
    public static int btnTether = 2131296405;
    public static int btnToman = 2131296406;
    public static int btnVerifyOtp = 2131296407;
    public static int buy = 2131296409;
    public static int candelHighText = 2131296413;
    public static int candelLowText = 2131296414;
    public static int candleChart = 2131296415;
    public static int candleList = 2131296416;
    public static int change = 2131296429;
    public static int checkOnlyGrowth = 2131296430;
    public static int close = 2131296439;
    public static int closeBtn = 2131296440;
    public static int darck = 2131296460;
    public static int dayChange = 2131296463;
    public static int dayHighText = 2131296464;
    public static int dayLowText = 2131296465;
    public static int debugText = 2131296466;
    public static int dialogRoot = 2131296478;
    public static int dialogSymbol = 2131296479;
    public static int dragArea = 2131296489;
    public static int dropCountText = 2131296497;
    public static int dropList = 2131296498;
    public static int etAlertPrice = 2131296514;
    public static int etBreak = 2131296515;
    public static int etMA = 2131296516;
    public static int etOB = 2131296517;
    public static int etOtp = 2131296518;
    public static int etPhone = 2131296519;
    public static int etThreshold = 2131296520;
    public static int etTrend = 2131296521;
    public static int etVolume = 2131296522;
    public static int firstTradeTimeText = 2131296531;
    public static int getBuyNew = 2131296544;
    public static int getBuyNewFlsh = 2131296545;
    public static int getBuyOld = 2131296546;
    public static int getBuyOldFlsh = 2131296547;
    public static int getTimeNew = 2131296548;
    public static int getTimeOld = 2131296549;
    public static int growthCountText = 2131296558;
    public static int growthList = 2131296559;
    public static int headerDragArea = 2131296560;
    public static int idcustomBoy = 2131296572;
    public static int isConnectedWebSocket = 2131296583;
    public static int lastPriceText = 2131296590;
    public static int lastTrade = 2131296591;
    public static int lastTradeTimeText = 2131296592;
    public static int latestText = 2131296593;
    public static int layoutOtp = 2131296595;
    public static int layoutPhone = 2131296596;
    public static int linearProgress = 2131296604;
    public static int live = 2131296607;
    public static int liveAll = 2131296608;
    public static int many = 2131296610;
    public static int myCoinsList = 2131296670;
    public static int nav_candle = 2131296671;
    public static int nav_live = 2131296672;
    public static int nobitex = 2131296685;
    public static int outlineIcon = 2131296710;
    public static int playButton = 2131296725;
    public static int price = 2131296730;
    public static int priceText = 2131296731;
    public static int progress = 2131296732;
    public static int progressBar = 2131296733;
    public static int radioAbove = 2131296737;
    public static int radioAsc = 2131296738;
    public static int radioBelow = 2131296739;
    public static int radioDesc = 2131296740;
    public static int radioGroupOrder = 2131296741;
    public static int range = 2131296742;
    public static int recycler = 2131296745;
    public static int recyclerPrices = 2131296746;
    public static int recyclerr = 2131296747;
    public static int rgAlertType = 2131296750;
    public static int run = 2131296757;
    public static int rvAlerts = 2131296758;
    public static int scoreText = 2131296763;
    public static int searchText = 2131296770;
    public static int searchViewBut = 2131296771;
    public static int searchViewClose = 2131296772;
    public static int setAlpha = 2131296786;
    public static int setThresholdButton = 2131296787;
    public static int signalIcon = 2131296794;
    public static int signalText = 2131296795;
    public static int snackbarIcon = 2131296800;
    public static int snackbarText = 2131296801;
    public static int snackbar_icon = 2131296803;
    public static int snackbar_root = 2131296804;
    public static int snackbar_text = 2131296805;
    public static int soundName = 2131296808;
    public static int spinnerFields = 2131296812;
    public static int spinnerText = 2131296813;
    public static int symbol = 2131296835;
    public static int symbolAlart = 2131296836;
    public static int symbolContainer = 2131296837;
    public static int symbolCountText = 2131296838;
    public static int symbolSelector = 2131296839;
    public static int tabLayout = 2131296840;
    public static int testRosht = 2131296855;
    public static int thresholdInput = 2131296872;
    public static int tickView = 2131296873;
    public static int time = 2131296874;
    public static int titleSort = 2131296877;
    public static int toggleSound = 2131296880;
    public static int topSnackbarIcon = 2131296883;
    public static int topSnackbarRoot = 2131296884;
    public static int topSnackbarText = 2131296885;
    public static int tradePrice = 2131296887;
    public static int tradeSymbol = 2131296888;
    public static int tradeTime = 2131296889;
    public static int tradeType = 2131296890;
    public static int tradeView = 2131296891;
    public static int tradeVolume = 2131296892;
    public static int tradesRecycler = 2131296893;
    public static int tvAiStatus = 2131296905;
    public static int tvAlertsTitle = 2131296906;
    public static int tvMarker = 2131296907;
    public static int tvMessage = 2131296908;
    public static int tvPhoneShown = 2131296909;
    public static int tvPrice = 2131296910;
    public static int tvResend = 2131296911;
    public static int tvRisk = 2131296912;
    public static int tvStatus = 2131296913;
    public static int tvSymbol = 2131296914;
    public static int tvTitle = 2131296915;
    public static int tvUpDown = 2131296916;
    public static int twentiethTrade = 2131296917;
    public static int type = 2131296918;
    public static int updateTimeText = 2131296923;
    public static int vd = 2131296925;
    public static int viewPager = 2131296928;
    public static int volume = 2131296938;
    public static int volumeText = 2131296939;
    public static int vs = 2131296940;

    private id() {}
  }

  /** Layout resources. */
  public static final class layout {
    public static int activity_dual_price = 2131492892;
    public static int activity_login = 2131492893;
    public static int activity_main = 2131492894;
    public static int activity_splash = 2131492895;
    public static int blur_overlay = 2131492896;
    public static int bottom_sheet_account = 2131492897;
    public static int bottom_snackbar = 2131492898;
    public static int bottomsheet_sort = 2131492899;
    public static int crypto_item = 2131492902;
    public static int custom_notification = 2131492904;
    public static int custom_snackbar = 2131492905;
    public static int debug_overlay = 2131492906;
    public static int dialog_ios = 2131492922;
    public static int dialog_market_selector = 2131492923;
    public static int dialog_price_alert = 2131492924;
    public static int dialog_score_config = 2131492925;
    public static int dialog_score_config_flog = 2131492926;
    public static int dialog_trades = 2131492927;
    public static int floating_price = 2131492928;
    public static int fragment_candle = 2131492929;
    public static int fragment_currency = 2131492930;
    public static int fragment_favorites = 2131492931;
    public static int fragment_info_coin = 2131492932;
    public static int fragment_setting = 2131492933;
    public static int fragment_vip = 2131492934;
    public static int item_alert = 2131492937;
    public static int item_candle = 2131492938;
    public static int item_ohlc = 2131492939;
    public static int item_order = 2131492940;
    public static int item_owned_coin = 2131492941;
    public static int item_sound = 2131492942;
    public static int item_trade = 2131492943;
    public static int marker_candle = 2131492949;
    public static int spinner_dropdown_item = 2131493005;
    public static int spinner_selected_item = 2131493006;
    public static int top_snackbar = 2131493008;
    public static int trend_item = 2131493009;

    private layout() {}
  }

  /** Menu resources. */
  public static final class menu {
    public static int menu_bottom_nav = 2131623936;
    public static int sort_coin = 2131623937;
    public static int sort_menu = 2131623938;

    private menu() {}
  }

  /** Raw resources. */
  public static final class raw {
    public static int ring = 2131755008;

    private raw() {}
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 2131820572;
    public static int hello_blank_fragment = 2131820614;

    private string() {}
  }

  /** Style resources. */
  public static final class style {
    public static int AlertDialogCustom = 2131886082;
    public static int Base_Theme_Coin = 2131886170;
    public static int CustomDialogTheme = 2131886372;
    public static int CustomDialogThemeNew = 2131886373;
    public static int CustomSearchView = 2131886374;
    public static int CustomSpinner = 2131886375;
    public static int DialogAnimation = 2131886376;
    public static int FloatingDialog = 2131886377;
    public static int IOSDialogAnimation = 2131886378;
    public static int IOSDialogBody = 2131886379;
    public static int IOSDialogNegativeButton = 2131886380;
    public static int IOSDialogPositiveButton = 2131886381;
    public static int IOSDialogShape = 2131886382;
    public static int IOSDialogTheme = 2131886383;
    public static int IOSDialogTitle = 2131886384;
    public static int LuxuryBlueButton = 2131886385;
    public static int MyTextStyle = 2131886406;
    public static int Theme_Coin = 2131886642;

    private style() {}
  }

  /** Styleable resources. */
  public static final class styleable {
    public static int ShimmerView_reflectionColor = 0;

    public static int[] ShimmerView = {2130772921};

    private styleable() {}
  }

  /** XML resources. */
  public static final class xml {
    public static int backup_rules = 2132017152;
    public static int data_extraction_rules = 2132017153;

    private xml() {}
  }
}
