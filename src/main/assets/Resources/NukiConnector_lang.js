// Texts of NukiConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Nuki smart locks': 'Serrures connectées Nuki',
        'Address': 'Adresse',
        'API token': 'Jeton d\'API',
        'Nuki app > Manage bridge > API': 'Appli Nuki > Gérer le bridge > API',
        'The address of the Nuki bridge on your network, and its API token (enable the HTTP API in the Nuki app)':
            'L\'adresse du bridge Nuki sur votre réseau, et son jeton d\'API (activez l\'API HTTP dans l\'appli Nuki)',
        'The API token is wrong.': 'Le jeton d\'API est erroné.'
    }
};
