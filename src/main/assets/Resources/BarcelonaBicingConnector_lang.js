// Texts of BarcelonaBicingConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Bike sharing stations in Barcelona': 'Stations de vélos en libre-service à Barcelone',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules'
    }
};
