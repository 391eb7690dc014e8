// Texts of SonosV2Connector.js and Sonos.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Sonos speakers': 'Enceintes Sonos',
        '%{name} favourites': 'Favoris %{name}',
        'Address': 'Adresse',
        'The address of one of your Sonos speakers on your network': 'L\'adresse d\'une de vos enceintes Sonos sur votre réseau'
    }
};
