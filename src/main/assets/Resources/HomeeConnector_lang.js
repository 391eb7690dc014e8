// Texts of HomeeConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'homee smart home cubes': 'Cubes domotiques homee',
        'Address': 'Adresse',
        'User': 'Utilisateur',
        'Your homee user name': 'Votre nom d\'utilisateur homee',
        'Password': 'Mot de passe',
        'Your homee password': 'Votre mot de passe homee',
        'The address of the homee cube on your network and your account': 'L\'adresse du cube homee sur votre réseau et votre compte',
        'Wrong user or password.': 'Utilisateur ou mot de passe erroné.'
    }
};
