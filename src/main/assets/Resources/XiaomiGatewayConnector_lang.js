// Texts of XiaomiGatewayConnector.js, by language (keys are the English texts; a device's
// name is its model's text).
var i18n = {
    en: {
        plug: 'Plug %{n}',
        ctrl_neutral1: 'Wall switch %{n}',
        sensor_ht: 'Temperature %{n}',
        magnet: 'Door sensor %{n}'
    },
    fr: {
        'Xiaomi gateway and sensors': 'Passerelle et capteurs Xiaomi',
        'Address': 'Adresse',
        'Password': 'Mot de passe',
        'Mi Home > Gateway > About > LAN protocol': 'Mi Home > Passerelle > À propos > Protocole réseau local',
        'The address of the gateway on your network and the password of its LAN protocol':
            'L\'adresse de la passerelle sur votre réseau et le mot de passe de son protocole réseau local',
        'The password has 16 characters.': 'Le mot de passe a 16 caractères.',
        plug: 'Prise %{n}',
        ctrl_neutral1: 'Interrupteur %{n}',
        sensor_ht: 'Température %{n}',
        magnet: 'Capteur de porte %{n}'
    }
};
