package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtTrashSlots;
import com.brameto.databases.mapper.TtTrashSlotsMapper;
import com.brameto.databases.service.ITtTrashSlotsService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class TtTrashSlotsServiceImpl extends ServiceImpl<TtTrashSlotsMapper, TtTrashSlots> implements ITtTrashSlotsService {

}
