/*
 * Sends checks to a VPos REST service for discount calculation and bonus spending, checks whether
 * that service answers, and uploads a discount system command to a separate unload port.
 * Connection data and both RestTemplate instances are set only in resetProfile, so the request
 * methods rely on it having run, and isAccess still reads host and port. All request methods
 * handle errors the same way: ServiceLoyaltyRestException passes through unchanged, and anything
 * else is wrapped in ServiceLoyaltyException.
 */
package su.obvaza.loyalty.service.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import su.obvaza.loyalty.domain.demo.vpos.Check;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.ServiceLoyaltyRestException;
import su.obvaza.loyalty.service.impl.utils.RestServiceUtil;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class DemoVPosDataService extends LoyaltyPropertyProfileAware implements su.obvaza.loyalty.vpos.service.VPosDataService {
	
	private static final Logger log = LoggerFactory.getLogger(DemoVPosDataService.class);
	
	private static final String PROTOCOL = "http://";
	private static final String CALCULATE_DISCOUNT = "calculateDiscount";
	private static final String SPEND_BONUS = "spendBonus";
	private static final String LOAD_DICTS = "aifexchange/loaddicts";

	private final PropertyService propertyService;
	
	private final VPosResponseErrorHandler errorHandler;

	private String host;
	private String port;
	private String unloadPort;
	
	/**
	 * Plain template for check requests, while exchangerRestTemplate adds basic authentication for
	 * the upload; both use the injected errorHandler.
	 */
	private RestTemplate restTemplate;
	
	private RestTemplate exchangerRestTemplate;
	
	@Autowired
	public DemoVPosDataService(PropertyService propertyService, VPosResponseErrorHandler errorHandler) {
		this.propertyService = propertyService;
		this.errorHandler = errorHandler;
	}
	
	public Check calculateDiscount(Check check) throws ServiceLoyaltyRestException, ServiceLoyaltyException {
		return doRequest(CALCULATE_DISCOUNT, check);
	}
	
	public Check spendBonus(Check check) throws ServiceLoyaltyRestException, ServiceLoyaltyException {
		return doRequest(SPEND_BONUS, check);
	}
	
	/**
	 * Posts the check as the request body to the path named by command and maps the response back
	 * to a Check.
	 */
	private Check doRequest(String command, Check check) throws ServiceLoyaltyRestException, ServiceLoyaltyException {
		try {
			log.info("Try get check: {}", check);
			UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
					RestServiceUtil.buildString(PROTOCOL, host, ":", port, command));
			return restTemplate.postForObject(
					builder.build().encode().toUri(), 
					check,
					Check.class);

		}
		catch (ServiceLoyaltyRestException e) {
			// Kept unwrapped because this catch comes before the general one, which would
			// otherwise wrap it in ServiceLoyaltyException.
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as a connection error from RestTemplate, keeps its message
			// and becomes the cause of ServiceLoyaltyException.
			throw new ServiceLoyaltyException(e.getMessage(), e);
		}
		
	}
	
	public boolean isAccess() {
		log.info("Check access to VPos...");
		try {
			UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
					RestServiceUtil.buildString(PROTOCOL, host, ":", port, "ping"));
			// A fresh template is built for each check, with a 5000 ms connect timeout and the
			// default error handler instead of errorHandler, so a 4xx reply raises
			// HttpClientErrorException.
			OkHttp3ClientHttpRequestFactory requestFactory = new OkHttp3ClientHttpRequestFactory();
			requestFactory.setConnectTimeout(5000);
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			restTemplate.getForEntity(builder.build().encode().toUri(), Object.class);
		}
		catch (ResourceAccessException e) {
			// ResourceAccessException means an I/O failure, such as a refused connection or a
			// timeout, so the service counts as unreachable.
			log.info("Without access to VPos");
			return false;
		}
		catch (HttpClientErrorException e) {
			//Возникает, если страница не обнаружена, но доступ к сервису есть
		}
		// Reached on success or on a 4xx status; other exceptions, such as a 5xx
		// HttpServerErrorException, are not caught and propagate.
		log.info("Successful access to VPos");
		return true;
	}

	public void sendDiscount(ReplaceDiscountSystemCommand discountSchema) throws ServiceLoyaltyRestException, ServiceLoyaltyException {
		try {
			log.info("Try send discount system to vpos");
			UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(
					RestServiceUtil.buildString(PROTOCOL, host, ":", unloadPort, LOAD_DICTS));
			builder.queryParam("directload", "directload");
			// The command is sent as a one-element array body, and the String response is read and
			// discarded.
			exchangerRestTemplate.postForObject(
					builder.build().encode().toUri(), 
					new ReplaceDiscountSystemCommand[]{discountSchema},
					String.class);
		}
		catch (ServiceLoyaltyRestException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ServiceLoyaltyException(e.getMessage(), e);
		}
		
	}

	@Override
	public void resetProfile() {
		String user = propertyService.getProperty("exchanger.rest.login");
		String password = propertyService.getProperty("exchanger.rest.password");
		// Rebuilt on each call, so new credentials and endpoints take effect for later requests.
		exchangerRestTemplate = new BasicAuthRestTemplate(user, password); 
		exchangerRestTemplate.setErrorHandler(errorHandler);
		
		restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(errorHandler);
		
		host = propertyService.getProperty("vpos.rest.host");
		port = propertyService.getProperty("vpos.rest.port");
		unloadPort = propertyService.getProperty("vpos.unload.port");
	}
	
	
}
