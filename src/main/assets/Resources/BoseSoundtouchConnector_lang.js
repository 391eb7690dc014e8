// Texts of BoseSoundtouchConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bose SoundTouch speaker': 'Enceinte Bose SoundTouch',
        'Address': 'Adresse',
        'The address of the speaker on your network': 'L\'adresse de l\'enceinte sur votre réseau',
        'Presets': 'Présélections'
    }
};
