var i18n = {
    en: {
        "heat": "Heat",
        "cool": "Cool",
        "heat-cool": "Heat and cool",
        "eco": "Eco",
        "off": "Off"
    },
    fr: {
        "The thermostats, smoke alarms and cameras of your Nest account": "Les thermostats, détecteurs de fumée et caméras de votre compte Nest",
        "Sign in to your Nest account": "Connectez-vous à votre compte Nest",
        "Reading your account...": "Lecture de votre compte...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Could not read your Nest account": "Impossible de lire votre compte Nest",
        "smoke": "fumée",
        "humidity": "humidité",
        "CO": "CO",
        "heat": "Chauffage",
        "cool": "Climatisation",
        "heat-cool": "Chauffage et climatisation",
        "eco": "Éco",
        "off": "Arrêt"
    }
};
