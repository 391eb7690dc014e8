// Texts of XiaomiGatewayConnector.js, by language (keys are the English texts).
var i18n = {
    en: {},
    fr: {
        'Xiaomi gateway and sensors': 'Passerelle et capteurs Xiaomi',
        'Address': 'Adresse',
        'Password': 'Mot de passe',
        'Mi Home > Gateway > About > LAN protocol': 'Mi Home > Passerelle > À propos > Protocole réseau local',
        'The address of the gateway on your network and the password of its LAN protocol':
            'L\'adresse de la passerelle sur votre réseau et le mot de passe de son protocole réseau local',
        'The password has 16 characters.': 'Le mot de passe a 16 caractères.',
        'Plug %{n}': 'Prise %{n}',
        'Wall switch %{n}': 'Interrupteur %{n}',
        'Temperature %{n}': 'Température %{n}',
        'Door sensor %{n}': 'Capteur de porte %{n}'
    }
};
