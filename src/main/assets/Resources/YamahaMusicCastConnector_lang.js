// Texts of YamahaMusicCastConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Yamaha MusicCast audio devices': 'Appareils audio Yamaha MusicCast',
        'Address': 'Adresse',
        'The address of the MusicCast device on your network': 'L\'adresse de l\'appareil MusicCast sur votre réseau',
        'Power': 'Alimentation',
        'Presets': 'Présélections'
    }
};
