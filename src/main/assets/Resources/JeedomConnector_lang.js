// Texts of JeedomConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Jeedom home automation server': 'Serveur domotique Jeedom',
        'Address': 'Adresse',
        'API key': 'Clé d\'API',
        'Settings > System > Configuration > API': 'Réglages > Système > Configuration > API',
        'The address of the Jeedom server on your network and its API key': 'L\'adresse du serveur Jeedom sur votre réseau et sa clé d\'API'
    }
};
