/*
 * Talks to a remote certificate server over plain HTTP REST: it reads, creates and updates
 * certificate cards, applies, lists and cancels asset transactions, and checks whether the server
 * is reachable, accepts the credentials and runs in full mode. resetProfile loads host, port,
 * context path and credentials from PropertyService and builds the shared RestTemplate, so it must
 * run before any request method. Until it runs, those fields are null. Every URL is glued together
 * by buildString from the protocol, host, port, context path and an endpoint path. Template
 * failures become ServiceLoyaltyException, some with fixed messages like "UNAUTHORIZED" or
 * "Certificate not found" that callers compare against, as getCertificates does.
 */
package su.obvaza.loyalty.service.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import su.obvaza.loyalty.domain.Certificate;
import su.obvaza.loyalty.domain.ServerInfo;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.AssetExtended;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;
import su.obvaza.loyalty.domain.utils.LoyaltyConstants;
import su.obvaza.loyalty.service.CertificateDataService;
import su.obvaza.loyalty.service.IServerInfoChecker;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class RestCertificateServerDataService extends LoyaltyPropertyProfileAware implements CertificateDataService, IServerInfoChecker, Serializable {

	private static final Logger log = LoggerFactory.getLogger(RestCertificateServerDataService.class);
	private static final String PROTOCOL = "http://";
	private final PropertyService propertyService;
	/**
	 * Set only by resetProfile, with the credentials chosen there; getServerInfo does not use it
	 * and builds its own template without them.
	 */
	private RestTemplate restTemplate;
	private String host;
	private String port;
	private String contextPath;
	private String terminalId;
	private Boolean authByTerminalId;
	private String username;
	private String password;

	@Autowired
	public RestCertificateServerDataService(final PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	/**
	 * A null result from getServerInfo, which happens when the request takes longer than the
	 * polling window, is treated the same as an exception: the server counts as not accessible.
	 */
	@Override
	public Boolean isAccessServer() {
		try {
			if (getServerInfo() == null) {
				return false;
			}
		} catch (ServiceLoyaltyException e) {
			return false;
		}
		return true;
	}

	@Override
	public Boolean isAuthentication() {
		// Card number 0 is requested only to see how the server reacts to these credentials; the
		// card itself is never used.
		final URI url =
				UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"))
						.pathSegment("0")
						.build()
						.encode()
						.toUri();
		try {
			log.info("Authentication check. Request by certificate with number. url: {}",
					url);
			restTemplate.getForObject(url, Certificate.class);
		} catch (HttpClientErrorException ex) {
			// Only a 401 means failure. Any other client error, such as a 404 for card 0, falls
			// through and returns true. Server or connection errors are not caught here and
			// propagate to the caller.
			if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				log.error("Authentication certificate failed", ex);
				return false;
			}
		}
		return true;
	}

	public void resetProfile() {
		host = propertyService.getProperty("certificate.server.rest.host");
		port = propertyService.getProperty("certificate.server.rest.port");
		terminalId = propertyService.getProperty("certificate.terminal.id");
		// Boolean.valueOf yields false for a missing or non-"true" property, so the username and
		// password path is the default.
		authByTerminalId = Boolean.valueOf(propertyService.getProperty("certificate.server.auth.terminalid"));
		username = propertyService.getProperty("certificate.server.username");
		password = propertyService.getProperty("certificate.server.password");
		contextPath = propertyService.getProperty("certificate.server.rest.contextpath");

		// Terminal-ID mode passes the terminal ID with an empty password; otherwise the configured
		// username and password are used.
		if (authByTerminalId) {
			restTemplate = new BasicAuthRestTemplate(terminalId, "");
		} else {
			restTemplate = new BasicAuthRestTemplate(username, password);
		}
	}

	@Override
	public ServerInfo getServerInfo() throws ServiceLoyaltyException {
		URI url = null;
		try {
			url = UriComponentsBuilder
					.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/version"))
					.build().encode().toUri();
			log.debug("Get info certificate server: {}", url);
		} catch (IllegalStateException e) {
			throw new ServiceLoyaltyException("Ошибка в параметрах запроса");
		}
		// A separate template with 5000 ms connect and read timeouts, so the version check cannot
		// hang on the shared template's settings.
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(5000);
		requestFactory.setReadTimeout(5000);
		RestTemplate template = new RestTemplate(requestFactory);

		// The request runs on its own single-thread executor so that this method can stop waiting
		// after its polling window even if the request is still in progress.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		RestCampaignDataService.ServerInfoReceiver serverInfoReceiver =
				new RestCampaignDataService.ServerInfoReceiver(template, url);
		Future<ServerInfo> future = executor.submit(serverInfoReceiver);
		ServerInfo info = null;
		try {
			// Polls up to 50 times with 100 ms sleeps, i.e. about 5 seconds. If the task is not
			// done by then, the loop ends and the method returns null rather than throwing.
			for (int i = 0; i < 50; i++) {
				if (future.isDone()) {
					return info = future.get();
				}
				Thread.sleep(100);
			}
		} catch (HttpClientErrorException e) {
			throw new ServiceLoyaltyException("Сервер недоступен.");
		} catch (HttpServerErrorException | HttpMessageNotReadableException | ClassCastException e) {
			throw new ServiceLoyaltyException("Ошибка сервера");
		} catch (IllegalArgumentException | RestClientException e) {
			throw new ServiceLoyaltyException("Сервер недоступен");
		} catch (InterruptedException | ExecutionException e) {
			throw new ServiceLoyaltyException("Сервер недоступен.");
		} finally {
			// Shutdown does not interrupt a task that is still running, so a slow request can
			// outlive this call on its executor thread until its timeouts expire.
			executor.shutdown();
		}
		return info;
	}

	/**
	 * Appends the parts in order with no separators. A null part is appended as the text "null" by
	 * StringBuilder, which is what an unset host or port turns into.
	 */
	private static String buildString(final String... strings) {
		final StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			sb.append(string);
		}
		return sb.toString();
	}

	@Override
	public void postCertificate(final BonusCard certificate) throws ServiceLoyaltyException {
		final UriComponentsBuilder uriComponentsBuilder =
				UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"));
		try {
			// The response is read as a Map only to complete the call; its content is discarded.
			restTemplate.postForEntity(uriComponentsBuilder.build().encode().toUri(), certificate, Map.class);
		} catch (HttpClientErrorException ex) {
			if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				log.error("Certificate server: UNAUTHORIZED");
				throw new ServiceLoyaltyException("UNAUTHORIZED", ex);
			} else {
				log.error("Error code {}, error response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
				// For non-401 client errors the server's response body becomes the exception
				// message, so callers can show the server's own explanation.
				throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
			}
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public List<Certificate> getCertificates(final BigDecimal rangeFrom, final BigDecimal rangeTo)
			throws ServiceLoyaltyException {
		final List<Certificate> certificates = new ArrayList<>();
		// toPlainString keeps codes free of exponent notation: a value like 1E+3 is sent as
		// "1000". The loop is inclusive, so 100 to 102 requests codes "100", "101" and "102"; if
		// rangeFrom exceeds rangeTo the result is empty.
		BigDecimal current = new BigDecimal(rangeFrom.toPlainString());
		while (current.compareTo(rangeTo) <= 0) {
			try {
				// One request per number in the range, so a wide range means as many sequential
				// HTTP calls.
				final Certificate certificate = getCertificate(current.toPlainString());
				if (certificate != null) {
					certificates.add(certificate);
				}
			} catch (ServiceLoyaltyException ex) {
				// Missing numbers are skipped, but any other failure aborts the whole scan and the
				// certificates gathered so far are lost.
				if (!StringUtils.equals(ex.getMessage(), "Certificate not found")) {
					throw ex;
				}
			}
			current = current.add(BigDecimal.ONE);
		}
		return certificates;
	}

	@Override
	public Certificate getCertificate(final String certificateCode) throws ServiceLoyaltyException {
		try {
			final URI url =
					UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"))
							.pathSegment(certificateCode)
							.build()
							.encode()
							.toUri();
			log.debug("getCertificate url: {}", url);
			return restTemplate.getForObject(url, Certificate.class);
		} catch (HttpClientErrorException ex) {
			if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				log.error("Certificate server: UNAUTHORIZED");
				throw new ServiceLoyaltyException("UNAUTHORIZED", ex);
			} else if (ex.getStatusCode() == HttpStatus.BAD_REQUEST && ex.getResponseBodyAsString()
					.contains("Card not found")) {
				log.warn("Certificate not found {}", certificateCode);
				throw new ServiceLoyaltyException("Certificate not found", ex);
			} else {
				throw new ServiceLoyaltyException("", ex);
			}
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public List<AssetExtended> getExtendedAssets(final String cardNumber, final int pageNumber, final int pageSize)
			throws ServiceLoyaltyException {
		try {
			// Produces e.g.
			// ".../rest/v1/cards/123/assets?pageNumber=0&pageSize=20&sortByTimeDescending=true";
			// results always come newest first.
			final URI url = UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards/"))
					.pathSegment(cardNumber)
					.pathSegment("assets")
					.queryParam("pageNumber", pageNumber)
					.queryParam("pageSize", pageSize)
					.queryParam("sortByTimeDescending", true)
					.build()
					.toUri();
			log.debug("getExtendedAssets url: {}", url);
			// The anonymous ParameterizedTypeReference keeps the generic element type, so the JSON
			// array is converted into AssetExtended objects, not maps.
			final ResponseEntity<List<AssetExtended>> value = restTemplate.exchange(url
							, HttpMethod.GET, null, new ParameterizedTypeReference<List<AssetExtended>>() {});
			return value.getBody();
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public List<AssetExtended> getAssetTransactions(final String sessionId) throws ServiceLoyaltyException {
		try {
			final URI url = UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets/" + sessionId))
					.build()
					.encode()
					.toUri();
			log.debug("getAssetTransactions url: {}", url);
			final ResponseEntity<List<AssetExtended>> value = restTemplate.exchange(url, HttpMethod.GET, null, new ParameterizedTypeReference<List<AssetExtended>>() {});
			return value.getBody();
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public void cancelAsset(final String sessionId, final String transactionReason) throws ServiceLoyaltyException {
		try {
			// Sends a PUT with no body to ".../rest/v1/assets/{sessionId}/cancel" with the reason
			// as a query parameter.
			final URI url = UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets/", sessionId, "/cancel"))
					.queryParam("transactionReason", transactionReason)
					.build().encode().toUri();
			log.debug("cancelAsset url: {}", url);
			restTemplate.put(url, null);
		} catch (HttpClientErrorException ex) {
			log.error("Error code {}, error response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
			// As in postCertificate, the server's error body becomes the exception message.
			throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public void applyAsset(final Asset asset, final Boolean nonConfirm, final Boolean cancelOthers, final String transactionReason)
			throws ServiceLoyaltyException {
		final UriComponentsBuilder uriComponentsBuilder =
				UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/assets"));
		// A null flag leaves its parameter out of the URL entirely, e.g. nonConfirm=true and
		// cancelOthers=null give "?nonConfirm=true".
		if (nonConfirm != null) {
			uriComponentsBuilder.queryParam("nonConfirm", nonConfirm.toString());
		}
		if (cancelOthers != null) {
			uriComponentsBuilder.queryParam("cancelOthers", cancelOthers.toString());
		}
		if (transactionReason != null) {
			uriComponentsBuilder.queryParam("transactionReason", transactionReason);
		}
		try {
			restTemplate.postForEntity(uriComponentsBuilder.build().encode().toUri(), asset, Map.class);
		} catch (HttpClientErrorException ex) {
			if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED) {
				log.error("Certificate server: UNAUTHORIZED");
				throw new ServiceLoyaltyException("UNAUTHORIZED", ex);
			} else {
				log.error("Error code {}, error response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
				throw new ServiceLoyaltyException(ex.getResponseBodyAsString(), ex);
			}
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public void putCertificate(final String number, final BonusCard card, final Boolean forceBindAccount)
			throws ServiceLoyaltyException {
		// The card is sent as the PUT body to ".../rest/v1/cards/{number}", with forceBindAccount
		// added only when it is not null.
		final UriComponentsBuilder uriComponentsBuilder =
				UriComponentsBuilder.fromUriString(buildString(PROTOCOL, host, ":", port, contextPath, "rest/v1/cards"));
		uriComponentsBuilder.pathSegment(number);
		if (forceBindAccount != null) {
			uriComponentsBuilder.queryParam("forceBindAccount", forceBindAccount);
		}
		try {
			restTemplate.put(uriComponentsBuilder.build().encode().toUri(), card);
		} catch (HttpClientErrorException ex) {
			log.error("Error code {}, response body {}", ex.getStatusCode(), ex.getResponseBodyAsString());
			// Unlike postCertificate, client errors here are only logged; the exception carries an
			// empty message, not the server's body.
			throw new ServiceLoyaltyException("", ex);
		} catch (Exception ex) {
			throw new ServiceLoyaltyException("", ex);
		}
	}

	@Override
	public boolean isServerCorrectMode() throws ServiceLoyaltyException {
		// Throws ServiceLoyaltyException when the server is unreachable, including when
		// getServerInfo times out and returns null.
		ServerInfo serverInfo = getServerInfo();
		if (serverInfo == null) {
			throw new ServiceLoyaltyException("Сервер недоступен");
		}
		// True only when the reported mode equals FULL_MODE's string form; a null or any other
		// mode gives false.
		String serverMode = serverInfo.getServerMode();
		return Objects.equals(LoyaltyConstants.ServerMode.FULL_MODE.toString(), serverMode);
	}

	@Override
	public List<AssetExtended> getExtendedAssetsByDates(String cardNumber, LocalDate fromDate, LocalDate toDate, int pageNumber, int pageSize) throws ServiceLoyaltyException {
		throw new UnsupportedOperationException("Поддержать метод если понадобится");
	}
}
