// Texts of MusaicConnector.js and Sonos.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Musaic multi-room speakers': 'Enceintes multiroom Musaic',
        '%{name} favourites': 'Favoris %{name}',
        'Addresses': 'Adresses',
        'The UPnP description addresses of your Musaic speakers on your network, separated by commas':
            'Les adresses de description UPnP de vos enceintes Musaic sur votre réseau, séparées par des virgules'
    }
};
