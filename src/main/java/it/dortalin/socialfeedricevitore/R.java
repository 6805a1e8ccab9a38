package it.dortalin.socialfeedricevitore;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int palAccento = 2131034179;
        public static int palBianco = 2131034180;
        public static int palBottoneNeutro = 2131034181;
        public static int palDark = 2131034182;
        public static int palDisabilitato = 2131034183;
        public static int palErrore = 2131034184;
        public static int palInputEntry = 2131034185;
        public static int palNote = 2131034186;
        public static int palOk = 2131034187;
        public static int palPannello = 2131034188;
        public static int palRicerca = 2131034189;
        public static int palSeparatore = 2131034190;
        public static int palSfondo = 2131034191;
        public static int palTesto = 2131034192;
        public static int palTestoDisabilitato = 2131034193;
        public static int palTestoInput = 2131034194;
        public static int palWarning = 2131034195;
        public static int tinta_avvia = 2131034216;
        public static int tinta_controlla = 2131034217;
        public static int tinta_ferma = 2131034218;
        public static int tinta_testopulsante = 2131034219;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon = 2131165277;
        public static int pallino_stato = 2131165291;
        public static int sfondo_input = 2131165292;
        public static int sfondo_pannello = 2131165293;
    }

    public static final class id {
        private id() {}

        public static int bordoFooter = 2131230784;
        public static int btnAvvia = 2131230786;
        public static int btnControlla = 2131230787;
        public static int btnFerma = 2131230788;
        public static int btnInfo = 2131230789;
        public static int btnRiavviaSocial = 2131230790;
        public static int btnSalvaMonitoraggio = 2131230791;
        public static int btnSalvaSocialFeed = 2131230792;
        public static int campoAttesaLunga = 2131230794;
        public static int campoAttesaLungaOre = 2131230795;
        public static int campoIntervallo = 2131230796;
        public static int campoIntervalloMinuti = 2131230797;
        public static int campoIpSocialFeed = 2131230798;
        public static int campoIpVpnSocialFeed = 2131230799;
        public static int campoPorta = 2131230800;
        public static int campoSoglia = 2131230801;
        public static int campoTolleranzaWindows = 2131230802;
        public static int campoTolleranzaWindowsMinuti = 2131230803;
        public static int contenitorePermessi = 2131230809;
        public static int corpoDove = 2131230812;
        public static int corpoMonitoraggio = 2131230813;
        public static int corpoPermessi = 2131230814;
        public static int footerFirma = 2131230826;
        public static int frecciaDove = 2131230829;
        public static int frecciaMonitoraggio = 2131230830;
        public static int frecciaPermessi = 2131230831;
        public static int imgLogo = 2131230840;
        public static int intestazioneDove = 2131230842;
        public static int intestazioneMonitoraggio = 2131230843;
        public static int intestazionePermessi = 2131230844;
        public static int pallinoStato = 2131230861;
        public static int pannelloStato = 2131230862;
        public static int scrollPrincipale = 2131230873;
        public static int testoAvvisoPermessi = 2131230912;
        public static int testoFooter = 2131230913;
        public static int testoNomeApp = 2131230914;
        public static int testoStatoDettaglio = 2131230915;
        public static int testoStatoSocial = 2131230916;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131492892;
        public static int avviso_permessi = 2131492893;
        public static int fisarmonica_aperto = 2131492901;
        public static int fisarmonica_chiuso = 2131492902;
        public static int perm_avvio_conferma_messaggio = 2131492903;
        public static int perm_avvio_conferma_titolo = 2131492904;
        public static int perm_avvio_desc = 2131492905;
        public static int perm_avvio_nota_confermato = 2131492906;
        public static int perm_avvio_nota_daconfermare = 2131492907;
        public static int perm_avvio_nota_fissa = 2131492908;
        public static int perm_avvio_titolo = 2131492909;
        public static int perm_batteria_desc = 2131492910;
        public static int perm_batteria_nota = 2131492911;
        public static int perm_batteria_titolo = 2131492912;
        public static int perm_continua = 2131492913;
        public static int perm_notifiche_nota = 2131492914;
        public static int perm_notifiche_titolo = 2131492915;
        public static int titolo_manuale = 2131492918;
        public static int vai_impostazioni = 2131492919;
    }

    public static final class style {
        private style() {}

        public static int Theme_SocialFeedRicevitore = 2131558666;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131689472;
    }
}
