// Texts of ChicagoDivvyConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bike sharing stations in Chicago': 'Stations de vélos en libre-service à Chicago',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules'
    }
};
