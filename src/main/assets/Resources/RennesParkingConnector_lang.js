// Texts of RennesParkingConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Free spaces of the car parks in Rennes': 'Places libres des parkings de Rennes',
        'Parking Rennes': 'Parkings de Rennes',
        'Car parks': 'Parkings',
        'Car park names, separated by commas': 'Noms des parkings, séparés par des virgules',
        'Could not reach the service.': 'Le service ne répond pas.'
    }
};
