// Texts of AirParifConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Air quality in the Paris region': 'Qualité de l\'air en Île-de-France',
        'INSEE code of the town': 'Code INSEE de la commune',
        'e.g. 75056 for Paris': 'ex. 75056 pour Paris',
        'API key': 'Clé d\'API',
        'Your Airparif API key': 'Votre clé d\'API Airparif',
        'Could not reach the service.': 'Le service ne répond pas.',
        'Today': 'Aujourd\'hui',
        'Tomorrow': 'Demain'
    }
};
