// Texts of NiceVeloBleuConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bike sharing stations in Nice': 'Stations de vélos en libre-service à Nice',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
