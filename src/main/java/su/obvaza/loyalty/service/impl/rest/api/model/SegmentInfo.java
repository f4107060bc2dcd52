package su.obvaza.loyalty.service.impl.rest.api.model;

import su.obvaza.loyalty.domain.JsonPassThrough;

/**
 * Segment group as the BI server returns it. The service only passes it on, so the properties are
 * kept as they came and written back unchanged.
 */
public class SegmentInfo extends JsonPassThrough {
}
