// Texts of WizConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'WiZ smart lights': 'Lampes connectées WiZ',
        'Addresses': 'Adresses',
        'The addresses of your WiZ lights on your network, separated by commas':
            'Les adresses de vos lampes WiZ sur votre réseau, séparées par des virgules',
        'Light %{n}': 'Lampe %{n}'
    }
};
