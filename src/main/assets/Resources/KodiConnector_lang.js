// Texts of KodiConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Kodi / XBMC media center': 'Centre multimédia Kodi / XBMC',
        'Address': 'Adresse',
        'Login': 'Identifiant',
        'Password': 'Mot de passe',
        'Optional': 'Facultatif',
        'Allow remote control via HTTP in Kodi\'s settings (Services > Control)':
            'Autorisez le contrôle à distance par HTTP dans les réglages de Kodi (Services > Contrôle)',
        'Playlist': 'Liste de lecture'
    }
};
