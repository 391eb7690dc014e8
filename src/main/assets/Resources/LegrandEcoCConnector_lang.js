// Texts of LegrandEcoCConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Legrand EcoCompteur energy meter': 'Compteur d\'énergie Legrand EcoCompteur',
        'Address': 'Adresse',
        'The address of the EcoCompteur on your network': 'L\'adresse de l\'EcoCompteur sur votre réseau',
        'Heating': 'Chauffage',
        'Cooling': 'Refroidissement',
        'Hot water': 'Eau chaude',
        'Sockets': 'Prises',
        'Other': 'Autre',
        'Gas': 'Gaz',
        'Water': 'Eau'
    }
};
