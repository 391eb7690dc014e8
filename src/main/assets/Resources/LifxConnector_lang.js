// Texts of LifxConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'LIFX smart bulbs': 'Ampoules connectées LIFX',
        'Access token': 'Jeton d\'accès',
        'Made on cloud.lifx.com > Settings': 'Créé sur cloud.lifx.com > Settings',
        'Make a personal access token on cloud.lifx.com and type it here': 'Créez un jeton d\'accès personnel sur cloud.lifx.com et saisissez-le ici',
        'The access token is wrong.': 'Le jeton d\'accès est erroné.'
    }
};
