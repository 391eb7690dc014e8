var i18n = {
    en: {
        "confort": "Comfort",
        "confort-1": "Comfort -1",
        "confort-2": "Comfort -2",
        "eco": "Eco",
        "hors-gel": "Frost protection",
        "arret": "Off"
    },
    fr: {
        "The thermostat and heaters of your Qivivo account": "Le thermostat et les radiateurs de votre compte Qivivo",
        "Sign in to your Qivivo account": "Connectez-vous à votre compte Qivivo",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Qivivo account": "Impossible de lire votre compte Qivivo",
        "Thermostat": "Thermostat",
        "Humidity": "Humidité",
        "confort": "Confort",
        "confort-1": "Confort -1",
        "confort-2": "Confort -2",
        "eco": "Éco",
        "hors-gel": "Hors-gel",
        "arret": "Arrêt"
    }
};
