// Texts of OpenChargeMapConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Charge points for electric vehicles around you': 'Bornes de recharge pour véhicules électriques autour de vous',
        'Latitude': 'Latitude',
        'e.g. 48.8566': 'ex. 48.8566',
        'Longitude': 'Longitude',
        'e.g. 2.3522': 'ex. 2.3522',
        'Distance': 'Distance',
        'API key': 'Clé d\'API',
        'Your Open Charge Map API key': 'Votre clé d\'API Open Charge Map',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
