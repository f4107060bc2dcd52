// Заменяет сервер сертификатов: сертификаты (карты) и операции по ним хранятся в памяти так же,
// как у бонусного сервера, но без счетов; "не найден" - 400 с текстом "Card not found".
// Порт certificate.server.rest.port, Basic из certificate.server.*.
package su.obvaza.loyalty.stubs;

public class CertificateServerStub extends BonusServerStub {

    public CertificateServerStub() {
        super("Сервер сертификатов", "certificate.server", "certificate.terminal.id", "CERTIFICATE", false);
    }
}
