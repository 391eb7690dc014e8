// Texts of ISSConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Standard home automation server (HTTP API)': 'Serveur domotique standard (API HTTP)',
        'Server': 'Serveur',
        'Address': 'Adresse',
        'Login': 'Identifiant',
        'Password': 'Mot de passe',
        'Optional': 'Facultatif',
        'The address of the server\'s API, with its port and path': 'L\'adresse de l\'API du serveur, avec son port et son chemin',
        'Home server': 'Serveur domotique'
    }
};
