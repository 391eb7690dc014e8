// Texts of ParisAutolibConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Autolib stations in Paris': 'Stations Autolib à Paris',
        'Stations': 'Stations',
        'Station names or numbers, separated by commas': 'Noms ou numéros des stations, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
