// Texts of ParisVelibConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bike sharing stations in Paris': 'Stations de vélos en libre-service à Paris',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules'
    }
};
