var i18n = {
    en: {
        "cft": "Comfort",
        "eco": "Eco",
        "fro": "Frost protection",
        "stop": "Off"
    },
    fr: {
        "The heaters of your Heatzy account": "Les radiateurs de votre compte Heatzy",
        "Your Heatzy account": "Votre compte Heatzy",
        "E-mail": "E-mail",
        "Password": "Mot de passe",
        "Signing in...": "Connexion...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Wrong e-mail or password": "E-mail ou mot de passe incorrect",
        "cft": "Confort",
        "eco": "Éco",
        "fro": "Hors-gel",
        "stop": "Arrêt"
    }
};
