// Texts of ECORT2Connector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'ECO-RT2 energy monitoring': 'Suivi d\'énergie ECO-RT2',
        'Address': 'Adresse',
        'API key': 'Clé d\'API',
        'The API key set on the box': 'La clé d\'API réglée sur le boîtier',
        'The address of the ECO-RT2 on your network': 'L\'adresse de l\'ECO-RT2 sur votre réseau',
        'The API key is wrong.': 'La clé d\'API est fausse.',
        'Meter': 'Compteur',
        'Relay %{n}': 'Relais %{n}'
    }
};
