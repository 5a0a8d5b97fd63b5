package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtTrashType;
import com.brameto.databases.mapper.TtTrashTypeMapper;
import com.brameto.databases.service.ITtTrashTypeService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class TtTrashTypeServiceImpl extends ServiceImpl<TtTrashTypeMapper, TtTrashType> implements ITtTrashTypeService {

}
