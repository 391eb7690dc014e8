// Texts of SonosConnector.js and Sonos.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Sonos speakers': 'Enceintes Sonos',
        '%{name} favourites': 'Favoris %{name}',
        'Addresses': 'Adresses',
        'The addresses of your Sonos speakers on your network, separated by commas':
            'Les adresses de vos enceintes Sonos sur votre réseau, séparées par des virgules'
    }
};
