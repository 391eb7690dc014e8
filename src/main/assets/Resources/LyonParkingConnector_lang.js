// Texts of LyonParkingConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Free spaces of the car parks in Lyon': 'Places libres des parkings de Lyon',
        'Parking Lyon': 'Parkings de Lyon',
        'Car parks': 'Parkings',
        'Car park names, separated by commas': 'Noms des parkings, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
