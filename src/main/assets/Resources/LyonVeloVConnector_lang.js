// Texts of LyonVeloVConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bike sharing stations in Lyon': 'Stations de vélos en libre-service à Lyon',
        'API key': 'Clé d\'API',
        'Your JCDecaux developer API key': 'Votre clé d\'API développeur JCDecaux',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
