// Texts of ZwayConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Z-Way Z-Wave controller': 'Contrôleur Z-Wave Z-Way',
        'Address': 'Adresse',
        'Login': 'Identifiant',
        'Password': 'Mot de passe',
        'Your Z-Way password': 'Votre mot de passe Z-Way',
        'The address of the Z-Way controller on your network and your account': 'L\'adresse du contrôleur Z-Way sur votre réseau et votre compte',
        'Wrong login or password.': 'Identifiant ou mot de passe erroné.'
    }
};
