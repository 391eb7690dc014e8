var i18n = {
    en: {},
    fr: {
        "The plants of your Flower Power account": "Les plantes de votre compte Flower Power",
        "Your Flower Power account": "Votre compte Flower Power",
        "E-mail": "E-mail",
        "Password": "Mot de passe",
        "Signing in...": "Connexion...",
        "Sign in again": "Se reconnecter",
        "Delete this system": "Supprimer ce système",
        "Wrong e-mail or password": "E-mail ou mot de passe incorrect"
    }
};
