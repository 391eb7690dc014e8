// Texts of NexusNeroConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Nexus Nero controller': 'Contrôleur Nexus Nero',
        'Address': 'Adresse',
        'The address of the Nexus Nero on your network': 'L\'adresse du Nexus Nero sur votre réseau'
    }
};
