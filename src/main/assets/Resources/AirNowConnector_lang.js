// Texts of AirNowConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'US air quality index from AirNow': 'Indice de qualité de l\'air des États-Unis (AirNow)',
        'ZIP code': 'Code postal (ZIP)',
        'e.g. 20002': 'ex. 20002',
        'API key': 'Clé d\'API',
        'Your AirNow API key': 'Votre clé d\'API AirNow',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
