// Texts of PrevairConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Air quality forecast maps of France': 'Cartes de prévision de la qualité de l\'air en France',
        'Pollutant': 'Polluant',
        'Air quality index': 'Indice de qualité de l\'air',
        'Could not reach the service.': 'Le service ne répond pas.',
        'Today': 'Aujourd\'hui',
        'Tomorrow': 'Demain'
    }
};
