// Texts of HarmonyConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Logitech Harmony hub and activities': 'Hub Logitech Harmony et activités',
        'Address': 'Adresse',
        'The address of the Harmony hub on your network': 'L\'adresse du hub Harmony sur votre réseau',
        'Activity': 'Activité',
        'Power': 'Alimentation'
    }
};
