package com.miveto.com;

public final class R {

    private R() {}

    public static final class anim {
        public static int slide_in_left = 2130772012;
        public static int slide_in_right = 2130772013;
        public static int slide_out_left = 2130772014;
        public static int slide_out_right = 2130772015;

        private anim() {}
    }

    public static final class color {
        public static int gray = 2131099749;
        public static int hbo_dark = 2131099750;
        public static int hbo_surface = 2131099751;
        public static int white = 2131100430;

        private color() {}
    }

    public static final class drawable {
        public static int bg_bottom_sheet = 2131230842;
        public static int bg_category_chip = 2131230843;
        public static int bg_grouped_list = 2131230844;
        public static int bg_input_field = 2131230845;
        public static int bg_pin_icon_circle = 2131230846;
        public static int bg_profile_avatar = 2131230847;
        public static int bg_search_bar = 2131230848;
        public static int cursor_red = 2131230857;
        public static int dialog_netflix_seasons = 2131230863;
        public static int ic_audiotrack = 2131230944;
        public static int ic_back_minimal = 2131230945;
        public static int ic_brightness = 2131230946;
        public static int ic_cast = 2131230953;
        public static int ic_check_minimal = 2131230954;
        public static int ic_chevron_right = 2131230955;
        public static int ic_clear = 2131230956;
        public static int ic_delete = 2131230959;
        public static int ic_device_minimal = 2131230960;
        public static int ic_edit_minimal = 2131230961;
        public static int ic_email_minimal = 2131230962;
        public static int ic_eye = 2131230963;
        public static int ic_eye_off = 2131230964;
        public static int ic_forward_10 = 2131230965;
        public static int ic_fullscreen = 2131230966;
        public static int ic_fullscreen_exit = 2131230967;
        public static int ic_high_quality = 2131230968;
        public static int ic_info = 2131230969;
        public static int ic_launcher = 2131230971;
        public static int ic_launcher_background = 2131230972;
        public static int ic_launcher_foreground = 2131230973;
        public static int ic_launcher_round = 2131230974;
        public static int ic_lock_minimal = 2131230975;
        public static int ic_lock_shield = 2131230976;
        public static int ic_nav_channels = 2131230984;
        public static int ic_nav_events = 2131230985;
        public static int ic_nav_home = 2131230986;
        public static int ic_nav_list = 2131230987;
        public static int ic_nav_search = 2131230988;
        public static int ic_pause_minimal = 2131230989;
        public static int ic_person = 2131230990;
        public static int ic_pip = 2131230991;
        public static int ic_play_minimal = 2131230992;
        public static int ic_plus_minimal = 2131230993;
        public static int ic_replay_10 = 2131230994;
        public static int ic_subtitles = 2131230996;
        public static int ic_telegram = 2131230997;
        public static int ic_tv_minimal = 2131230998;
        public static int ic_volume_up = 2131230999;
        public static int logo = 2131231000;

        private drawable() {}
    }

    public static final class font {
        public static int poppins_regular = 2131296256;

        private font() {}
    }

    public static final class id {
        public static int bottomBar = 2131361887;
        public static int bottomBarControls = 2131361888;
        public static int bottomLoaderCategory = 2131361889;
        public static int btnAudio = 2131361894;
        public static int btnBack = 2131361895;
        public static int btnBackCategory = 2131361896;
        public static int btnBackChannelPlayer = 2131361897;
        public static int btnBackDevices = 2131361898;
        public static int btnBackFullscreen = 2131361899;
        public static int btnBackProfile = 2131361900;
        public static int btnBackSticky = 2131361901;
        public static int btnBackSub = 2131361902;
        public static int btnBufferSettings = 2131361903;
        public static int btnCancelPin = 2131361904;
        public static int btnCast = 2131361905;
        public static int btnClearSearch = 2131361906;
        public static int btnClearSearchChannels = 2131361907;
        public static int btnCloseSeason = 2131361908;
        public static int btnCloseTechInfo = 2131361909;
        public static int btnColorCyan = 2131361910;
        public static int btnColorGreen = 2131361911;
        public static int btnColorWhite = 2131361912;
        public static int btnColorYellow = 2131361913;
        public static int btnDownload = 2131361914;
        public static int btnFavDetail = 2131361915;
        public static int btnFavHero = 2131361916;
        public static int btnForward10 = 2131361917;
        public static int btnFullscreenChannels = 2131361918;
        public static int btnInfoChannel = 2131361919;
        public static int btnInstall = 2131361920;
        public static int btnLockScreen = 2131361921;
        public static int btnLogin = 2131361922;
        public static int btnLogout = 2131361923;
        public static int btnManageDevices = 2131361924;
        public static int btnPip = 2131361925;
        public static int btnPlayDetail = 2131361926;
        public static int btnPlayHero = 2131361927;
        public static int btnPlayPause = 2131361928;
        public static int btnPlayServer = 2131361929;
        public static int btnProfile = 2131361930;
        public static int btnQuality = 2131361931;
        public static int btnRegister = 2131361932;
        public static int btnRemoveDevice = 2131361933;
        public static int btnRewind10 = 2131361934;
        public static int btnSeeMore = 2131361935;
        public static int btnServerRoot = 2131361936;
        public static int btnSubtitles = 2131361937;
        public static int btnSubtitlesSettings = 2131361938;
        public static int btnTelegram = 2131361939;
        public static int btnToggleCode = 2131361940;
        public static int btnToggleLoginPassword = 2131361941;
        public static int btnToggleRegPassword = 2131361942;
        public static int btnUnlockPin = 2131361943;
        public static int btnUnlockScreen = 2131361944;
        public static int cardChannel = 2131361950;
        public static int cardTechnicalInfo = 2131361951;
        public static int cbTerms = 2131361953;
        public static int centerControlsLayout = 2131361955;
        public static int containerBrightness = 2131361978;
        public static int containerVolume = 2131361979;
        public static int detailLoader = 2131362004;
        public static int detailScroll = 2131362005;
        public static int etEmail = 2131362037;
        public static int etPassword = 2131362038;
        public static int etPinCode = 2131362039;
        public static int etRegEmail = 2131362040;
        public static int etRegPassword = 2131362041;
        public static int etSearch = 2131362042;
        public static int etSearchChannels = 2131362043;
        public static int headerCategory = 2131362124;
        public static int headerDevices = 2131362125;
        public static int headerProfile = 2131362126;
        public static int headerProfileDivider = 2131362127;
        public static int headerSubSettings = 2131362128;
        public static int iconChannels = 2131362137;
        public static int iconEvents = 2131362138;
        public static int iconHome = 2131362139;
        public static int iconMyList = 2131362140;
        public static int iconSearch = 2131362141;
        public static int imgCast = 2131362147;
        public static int imgChannelLogo = 2131362148;
        public static int imgDetailBanner = 2131362149;
        public static int imgDetailLogo = 2131362150;
        public static int imgEpThumbnail = 2131362151;
        public static int imgEvent = 2131362152;
        public static int imgFavDetailIcon = 2131362153;
        public static int imgFavHeroIcon = 2131362154;
        public static int imgGridPoster = 2131362155;
        public static int imgHeroBanner = 2131362156;
        public static int imgHeroLogo = 2131362157;
        public static int imgLogoUpdate = 2131362158;
        public static int imgPlayPause = 2131362159;
        public static int imgPoster = 2131362160;
        public static int imgTrackCheck = 2131362161;
        public static int layoutChannelsBottomContent = 2131362175;
        public static int layoutDots = 2131362176;
        public static int layoutEpisodesHeader = 2131362177;
        public static int layoutFavorites = 2131362178;
        public static int layoutProfileContent = 2131362179;
        public static int layoutProgress = 2131362180;
        public static int layoutSearch = 2131362181;
        public static int layoutSeasonSelector = 2131362182;
        public static int loaderCategory = 2131362191;
        public static int loaderChannelPlayer = 2131362192;
        public static int loaderDevices = 2131362193;
        public static int loaderFullscreen = 2131362194;
        public static int loaderLayout = 2131362195;
        public static int loaderLogin = 2131362196;
        public static int loaderProfile = 2131362197;
        public static int loaderRegister = 2131362198;
        public static int lockOverlay = 2131362199;
        public static int mainLoader = 2131362201;
        public static int overlayFullscreen = 2131362301;
        public static int pbEpisodeProgress = 2131362312;
        public static int playerBuffering = 2131362316;
        public static int playerContainerChannels = 2131362317;
        public static int playerOverlay = 2131362318;
        public static int playerOverlayChannels = 2131362319;
        public static int playerTopBarChannels = 2131362320;
        public static int playerView = 2131362321;
        public static int playerViewChannels = 2131362322;
        public static int playerViewFullscreen = 2131362323;
        public static int progressBar = 2131362328;
        public static int rootChannelsLayout = 2131362340;
        public static int rootPlayerContainer = 2131362341;
        public static int rvCast = 2131362344;
        public static int rvCategory = 2131362345;
        public static int rvChannelCategories = 2131362346;
        public static int rvChannelsGrid = 2131362347;
        public static int rvDevices = 2131362348;
        public static int rvEpisodes = 2131362349;
        public static int rvEvents = 2131362350;
        public static int rvFavorites = 2131362351;
        public static int rvGenres = 2131362352;
        public static int rvHorizontalItems = 2131362353;
        public static int rvMain = 2131362354;
        public static int rvSearch = 2131362355;
        public static int rvSeasons = 2131362356;
        public static int rvSelectionList = 2131362357;
        public static int rvServers = 2131362358;
        public static int rvSimilar = 2131362359;
        public static int sbBrightness = 2131362363;
        public static int sbSize = 2131362364;
        public static int sbTime = 2131362365;
        public static int sbVolume = 2131362366;
        public static int scrollProfile = 2131362372;
        public static int searchLoader = 2131362375;
        public static int stickyHeader = 2131362424;
        public static int swipeRefreshEvents = 2131362431;
        public static int switchBg = 2131362432;
        public static int switchPack18 = 2131362433;
        public static int tabChannels = 2131362434;
        public static int tabEvents = 2131362435;
        public static int tabHome = 2131362436;
        public static int tabMyList = 2131362438;
        public static int tabSearch = 2131362439;
        public static int topBarControls = 2131362476;
        public static int topHeader = 2131362477;
        public static int topRightActions = 2131362479;
        public static int tvAppVersion = 2131362489;
        public static int tvArchitecture = 2131362490;
        public static int tvBackToLogin = 2131362491;
        public static int tvBrightnessValue = 2131362492;
        public static int tvBufferDesc = 2131362493;
        public static int tvCastName = 2131362494;
        public static int tvCastTitle = 2131362495;
        public static int tvCategoryName = 2131362496;
        public static int tvCategoryTitle = 2131362497;
        public static int tvChannelName = 2131362498;
        public static int tvChannels = 2131362499;
        public static int tvCurrentChannelName = 2131362500;
        public static int tvCurrentTime = 2131362501;
        public static int tvCurrentVersion = 2131362502;
        public static int tvDetailDesc = 2131362503;
        public static int tvDetailMeta = 2131362504;
        public static int tvDetailTitle = 2131362505;
        public static int tvDeviceDate = 2131362506;
        public static int tvDeviceModel = 2131362507;
        public static int tvDeviceName = 2131362508;
        public static int tvEmptyFavs = 2131362509;
        public static int tvEmptySearch = 2131362510;
        public static int tvEpDesc = 2131362511;
        public static int tvEpTitle = 2131362512;
        public static int tvEventBadge = 2131362513;
        public static int tvEventTitle = 2131362514;
        public static int tvEvents = 2131362515;
        public static int tvFullscreenChannelName = 2131362516;
        public static int tvGoToRegister = 2131362517;
        public static int tvHeaderTitle = 2131362518;
        public static int tvHeroInfo = 2131362519;
        public static int tvHeroTitle = 2131362520;
        public static int tvHome = 2131362521;
        public static int tvMyList = 2131362522;
        public static int tvNewVersion = 2131362523;
        public static int tvNoDevices = 2131362524;
        public static int tvNotes = 2131362525;
        public static int tvPlayerTitle = 2131362526;
        public static int tvPreviewSubtitle = 2131362527;
        public static int tvProfileEmail = 2131362528;
        public static int tvProgressText = 2131362529;
        public static int tvReadMore = 2131362530;
        public static int tvSearch = 2131362531;
        public static int tvSeasonName = 2131362532;
        public static int tvSelectedSeason = 2131362533;
        public static int tvSelectionTitle = 2131362534;
        public static int tvServerLetter = 2131362535;
        public static int tvServerName = 2131362536;
        public static int tvSheetCount = 2131362537;
        public static int tvSheetTitle = 2131362538;
        public static int tvSimilarTitle = 2131362539;
        public static int tvStickyTitle = 2131362540;
        public static int tvTechInfoAudio = 2131362541;
        public static int tvTechInfoBuffer = 2131362542;
        public static int tvTechInfoFpsBitrate = 2131362543;
        public static int tvTechInfoHardware = 2131362544;
        public static int tvTechInfoResolution = 2131362545;
        public static int tvTechInfoVideoCodec = 2131362546;
        public static int tvTermsLink = 2131362547;
        public static int tvTotalDuration = 2131362548;
        public static int tvTrackName = 2131362549;
        public static int tvValueEmail = 2131362550;
        public static int tvValueTvCode = 2131362551;
        public static int tvVolumeValue = 2131362552;
        public static int tvZoomBadge = 2131362553;
        public static int viewDetailGradient = 2131362561;
        public static int viewHeroGradient = 2131362562;
        public static int vpSlider = 2131362571;
        public static int webViewSniffer = 2131362572;

        private id() {}
    }

    public static final class layout {
        public static int activity_category = 2131558428;
        public static int activity_channel_player = 2131558429;
        public static int activity_channels = 2131558430;
        public static int activity_detail = 2131558431;
        public static int activity_event_player = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_main = 2131558434;
        public static int activity_manage_devices = 2131558435;
        public static int activity_player = 2131558436;
        public static int activity_profile = 2131558437;
        public static int activity_register = 2131558438;
        public static int activity_subtitle_settings = 2131558439;
        public static int activity_update = 2131558440;
        public static int bottom_sheet_seasons = 2131558441;
        public static int bottom_sheet_servers = 2131558442;
        public static int dialog_netflix_seasons = 2131558459;
        public static int dialog_pin_code = 2131558460;
        public static int dialog_player_selection = 2131558461;
        public static int item_cast = 2131558474;
        public static int item_category_chip = 2131558475;
        public static int item_category_row = 2131558476;
        public static int item_channel_grid = 2131558477;
        public static int item_device = 2131558478;
        public static int item_episode = 2131558479;
        public static int item_event = 2131558480;
        public static int item_grid_poster = 2131558481;
        public static int item_hero_slide = 2131558482;
        public static int item_home_header = 2131558483;
        public static int item_player_track = 2131558484;
        public static int item_poster = 2131558485;
        public static int item_season = 2131558486;
        public static int item_server = 2131558487;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int Base_AppTheme = 2131886097;
        public static int CustomBottomSheetDialogTheme = 2131886372;
        public static int CustomBottomSheetModalStyle = 2131886373;
        public static int FiregoWindowAnimation = 2131886406;
        public static int Theme_FiregoRemaster = 2131886673;
        public static int Theme_FiregoRemaster_FullScreen = 2131886674;
        public static int Theme_FiregoRemaster_SolidStatusBar = 2131886675;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int provider_paths = 2132017154;

        private xml() {}
    }
}
