// Texts of EuropeanConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Air quality data from the European Environment Agency': 'Qualité de l\'air de l\'Agence européenne pour l\'environnement',
        'Country code': 'Code du pays',
        'e.g. FR': 'ex. FR',
        'Pollutant': 'Polluant',
        'Stations': 'Stations',
        'Station names or codes, separated by commas': 'Noms ou codes des stations, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
