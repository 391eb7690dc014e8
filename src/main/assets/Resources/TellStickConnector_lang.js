// Texts of TellStickConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'TellStick radio controllers': 'Contrôleurs radio TellStick',
        'Address': 'Adresse',
        'The address of the TellStick on your network': 'L\'adresse de la TellStick sur votre réseau',
        'Asking for access...': 'Demande d\'accès...',
        'Allow access': 'Autoriser l\'accès',
        'Open %{url} in a browser, allow access with your Telldus account, then tap Next.':
            'Ouvrez %{url} dans un navigateur, autorisez l\'accès avec votre compte Telldus, puis touchez Suivant.',
        'Access is not allowed yet: open the page, allow it, then tap Next.':
            'L\'accès n\'est pas encore autorisé : ouvrez la page, autorisez-le, puis touchez Suivant.'
    }
};
