/*
 * MongoDB repository for CouponFormat documents with String ids.
 */
package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.CouponFormat;

public interface CouponFormatRepository extends MongoRepository<CouponFormat, String> {

    /**
     * Returns every format whose defaultFormat is true; the list can be empty or hold several
     * formats.
     */
    @Query("{'defaultFormat': true}")
    List<CouponFormat> findByDefaultFormatIsTrue();


}
