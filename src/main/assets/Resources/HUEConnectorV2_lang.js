// Texts of HUEConnectorV2.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Philips Hue lights through the Hue bridge': 'Lampes Philips Hue par le pont Hue',
        'Address': 'Adresse',
        'The address of the Hue bridge on your network. Press the link button of the bridge, then tap Next.':
            'L\'adresse du pont Hue sur votre réseau. Appuyez sur le bouton du pont, puis sur Suivant.',
        'Press the link button of the bridge, then try again.': 'Appuyez sur le bouton du pont, puis réessayez.'
    }
};
