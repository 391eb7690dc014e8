// Texts of YeeLightConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Yeelight smart lights': 'Lampes connectées Yeelight',
        'Addresses': 'Adresses',
        'The addresses of your Yeelight lights on your network, separated by commas (switch LAN control on in the Yeelight app)':
            'Les adresses de vos lampes Yeelight sur votre réseau, séparées par des virgules (activez le contrôle LAN dans l\'appli Yeelight)',
        'Light %{n}': 'Lampe %{n}'
    }
};
