/*
 * Keeps the set of counters waiting to be unloaded in MongoDB. Callers can check a counter by id,
 * count or list all of them, and add or remove them in batches.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.service.dao.CounterToUnloadMongoRepository;

@Service
public class CounterToUnloadMongoRepositoryService {

    @Autowired
    private CounterToUnloadMongoRepository counterToUnloadMongoRepository;

    public boolean isExist(String counterId){
        // Checks by document id only; the document is not loaded.
        return counterToUnloadMongoRepository.exists(counterId);
    }

    public long count(){
        // Counts every stored counter, with no filter.
        return counterToUnloadMongoRepository.count();
    }

    public List<CounterToUnload> getCounters(){
        return counterToUnloadMongoRepository.findAll();
    }

    public void addCounters(List<CounterToUnload> counters){
        // CollectionUtils treats null and empty alike, so neither reaches the repository and the
        // call does nothing.
        if (CollectionUtils.isNotEmpty(counters)){
            counterToUnloadMongoRepository.save(counters);
        }
    }

    public void deleteCounters(List<CounterToUnload> counters){
        // Same guard as addCounters: a null or empty list deletes nothing.
        if (CollectionUtils.isNotEmpty(counters)){
            counterToUnloadMongoRepository.delete(counters);
        }
    }
}
